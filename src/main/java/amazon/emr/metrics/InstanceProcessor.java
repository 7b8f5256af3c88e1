/*
 * Routes one instance's metric records to per-process ProcessProcessor objects and creates them on
 * first use. An "All" processor exists from construction and also receives the instance's
 * interval-0 input records. process, getKeys and getProcessorStates run over every processor and
 * collect the results into the caller's vector or a set.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class InstanceProcessor {

	static final Logger logger = LoggerFactory.getLogger(InstanceProcessor.class);
	final MetricsEngine engine;
	
	public final String instanceId;
	HashMap<String, ProcessProcessor> processors;
	ProcessProcessor allProcessor;

	InstanceProcessor(MetricsEngine engine, String instanceId) {
		logger.info("Construct InstanceProcessor {}", instanceId);
		this.engine = engine;
		this.instanceId = instanceId;
		// The map of processor name to the processor object.
		processors = new HashMap<String, ProcessProcessor>();
		// A special processor for all the metrics from this instance.
		allProcessor = new ProcessProcessor(engine, instanceId, "All");
		processors.put("All", allProcessor);
	}
	
	public void getProcessorStates(Vector<MetricProtos.ProcessorState> output) {
		for (ProcessProcessor pp : processors.values()) {
			pp.getProcessorStates(output);
		}
	}
	
	/**
	 * Add the input EmrMetricRecord to its partition, and add to allProcessor (of this instance as well)
	 * if its interval is less than 10 seconds. 
	 */
	public void dispatchInput(MetricProtos.EmrMetricRecord record) {
		// Only intervals 0, 10 and 60 pass; all others are dropped. Given that filter, the "< 10"
		// test below holds only for interval 0, so a 10- or 60-second record reaches only its own
		// process.
		int interval = record.getKey().getInterval();
		if (interval != 0 && interval != 10 && interval != 60) {
			return;
		}
		ProcessProcessor p = ensureProcessor(record.getKey().getProcess());
		p.dispatchInput(record);
		if (record.getKey().getInterval() < 10) {
			allProcessor.dispatchInput(record);
		}
	}
	
	/**
	 * Output records skip the interval filter and reach All only when their process is All.
	 */
	public void dispatchOutput(MetricProtos.EmrMetricRecord record) {
		ensureProcessor(record.getKey().getProcess()).dispatchOutput(record);
	}
	
	public void process(long currentTime, int interval, Vector<MetricProtos.EmrMetricRecord> records) {
		for (ProcessProcessor p : processors.values()) {
			p.process(currentTime, interval, records);
		}
	}
	
	/**
	 * Returns the map's live key set, so it includes "All" and grows as processors are added.
	 */
	public Set<String> getProcesses() {
		return processors.keySet();
	}
	
	public Set<String> getKeys() {
		// TreeSet removes keys shared by several processes and sorts the rest.
		Set<String> keys = new TreeSet<String>();
		for (ProcessProcessor p : processors.values()) {
			keys.addAll(p.getKeys());
		}
		return keys;
	}
	
	ProcessProcessor getProcessor(String process) {
		return processors.get(process);
	}
	
	/**
	 * Synchronized so that concurrent calls for a new process name create one processor, not two.
	 */
	synchronized ProcessProcessor ensureProcessor(String process) {
		if (!processors.containsKey(process)) {
			ProcessProcessor p = new ProcessProcessor(engine, instanceId, process);
			processors.put(process, p);
		}
		return processors.get(process);
	}
}
