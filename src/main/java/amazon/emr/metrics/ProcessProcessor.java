/*
 * Routes metric records for one instance and process to a per-key KeyProcessor and fans later
 * calls out to all of them. dispatchInput and dispatchOutput read the record's key and create that
 * key's KeyProcessor on first sight through ensureKeyProcessor. process and getProcessorStates
 * then walk every KeyProcessor made so far, passing the same output vector to each. The
 * keyProcessors map is the only shared state, and the shown code only ever adds to it.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos;

import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// process processor maps key to key processor
class ProcessProcessor {
    static final Logger logger = LoggerFactory.getLogger(ProcessProcessor.class);
    public final String instanceId;
    public final String process;
    final MetricsEngine engine;
    HashMap<String, KeyProcessor> keyProcessors;  // key to KeyProcessor

    ProcessProcessor(MetricsEngine engine, String instanceId, String process) {
        logger.info("Create ProcessProcessor {}:{}", instanceId, process);
        this.engine = engine;
        this.instanceId = instanceId;
        this.process = process;
        keyProcessors = new HashMap<String, KeyProcessor>();
    }

    // get each key processor's processor state and add into the vector
    public void getProcessorStates(Vector<MetricProtos.ProcessorState> states) {
        // States are added in HashMap iteration order, which is not the order the keys arrived in.
        for (KeyProcessor kp : keyProcessors.values())
            // get states and add to vector
            kp.getProcessorStates(states);
    }

    public void dispatchInput(MetricProtos.EmrMetricRecord r) {
        // The key string comes from the record's nested key message.
        String key = r.getKey().getKey();
        KeyProcessor kp = ensureKeyProcessor(key);
        kp.dispatchInput(r);
    }

    public void dispatchOutput(MetricProtos.EmrMetricRecord r) {
        String key = r.getKey().getKey();
        KeyProcessor kp = ensureKeyProcessor(key);
        kp.dispatchOutput(r);
    }

    // invoke process method for each key processor in a loop
    public void process(long currentTime, int interval, Vector<MetricProtos.EmrMetricRecord> records) {
        for (KeyProcessor kp : keyProcessors.values())
            kp.process(currentTime, interval, records);
    }

    public Set<String> getKeys() {
        // Returns the map's live key view, so keys added later show up in it.
        return keyProcessors.keySet();
    }

    KeyProcessor getProcessor(String key) {
        return keyProcessors.get(key);
    }

    KeyProcessor ensureKeyProcessor(String key) {
        // The check and the put happen under one lock, so two dispatches racing on a new key still
        // end up with a single KeyProcessor.
        synchronized (this) {
            if (!keyProcessors.containsKey(key)) {
                KeyProcessor kp = new KeyProcessor(engine, instanceId, process, key);
                keyProcessors.put(key, kp);
            }
            return keyProcessors.get(key);
        }
    }
}
