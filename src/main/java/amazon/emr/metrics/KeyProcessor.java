package amazon.emr.metrics;

import amazon.emr.MetricProtos.EmrMetricRecord;
import amazon.emr.MetricProtos.ProcessorState;

import java.util.HashMap;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// KeyProcessor takes metric records with the same host, process, metric
// and produces processed metric records
//
//   Note: KeyProcessor is not thread safe and should only be used in a
//         single thread
class KeyProcessor {
    static final Logger logger = LoggerFactory.getLogger(KeyProcessor.class);
    public final String instanceId;
    public final String process;
    public final String key;
    public final String id;
    final MetricsEngine engine;
    IntervalAggregator ia10;
    IntervalAggregator ia60;
    IntervalAggregator ia300;
    HashMap<Integer, IntervalAggregator> ia;

    KeyProcessor(MetricsEngine engine, String instanceId, String process, String key) {
        id = String.format("%s:%s:%s", instanceId, process, key);
        logger.info("Create KeyProcessor {}", id);

        this.engine = engine;
        this.instanceId = instanceId;
        this.process = process;
        this.key = key;
        ia10 = new IntervalAggregator(engine, instanceId, process, key, 10);
        ia60 = new IntervalAggregator(engine, instanceId, process, key, 60);
        ia300 = new IntervalAggregator(engine, instanceId, process, key, 300);
        ia = new HashMap<Integer, IntervalAggregator>();
        ia.put(10, ia10);
        ia.put(60, ia60);
        ia.put(300, ia300);
    }

    // Get a list of ProcessorState of all of IntervalAggregators
    public void getProcessorStates(Vector<ProcessorState> states) {
        for (IntervalAggregator i : ia.values()) {
            states.add(i.getState());
        }
    }

    // Get a processor for a specific interval
    IntervalAggregator getProcessor(int interval) {
        return ia.get(interval);
    }

    // Dispatch an input record
    public void dispatchInput(EmrMetricRecord record) {
        int interval = record.getKey().getInterval();
        if (interval == 0) {
            ia10.addInputRecord(record);
        } else if (interval == 10) {
            ia60.addInputRecord(record);
        } else if (interval == 60) {
            ia300.addInputRecord(record);
        }
    }

    // Dispatch an output record
    public void dispatchOutput(EmrMetricRecord record) {
        int interval = record.getKey().getInterval();
        if (interval == 10) {
            ia10.addOutputRecord(record);
        } else if (interval == 60) {
            ia60.addOutputRecord(record);
        } else if (interval == 300) {
            ia300.addOutputRecord(record);
        }
    }

    // Process the input record(s) of the specified interval
    public void process(long nowMillisec, int interval, Vector<EmrMetricRecord> out) {
        if (!(interval == 10 || interval == 60 || interval == 300))
            return;
        out.addAll(ia.get(interval).process(nowMillisec));
    }

    // Get output records of the specified interval
    public Vector<EmrMetricRecord> getOutputRecords(int interval) {
        IntervalAggregator i = ia.get(interval);
        if (i == null)
            return new Vector<EmrMetricRecord>();
        return i.getOutputRecords();
    }

    // Get input records of the specified interval
    public Vector<EmrMetricRecord> getInputRecords(int interval) {
        IntervalAggregator i = ia.get(interval);
        if (i == null)
            return new Vector<EmrMetricRecord>();
        return i.getInputRecords();
    }
}
