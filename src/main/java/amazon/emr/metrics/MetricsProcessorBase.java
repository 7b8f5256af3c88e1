package amazon.emr.metrics;

import amazon.emr.MetricProtos;

import com.google.common.collect.Ordering;
import com.google.common.collect.TreeMultimap;
import com.google.protobuf.ByteString;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a processor sub-class and will be extended to do custom aggregation.
 * Basic function is to track input/output cursors and when every a record is available, it runs the process() function to perform custom aggregation.
 */
abstract class MetricsProcessorBase {
    static final Logger logger = LoggerFactory.getLogger(MetricsProcessorBase.class);

    public final String instanceId;
    public final String process;
    public final String key;
    public final int interval;
    public final String id;
    public final MetricProtos.EmrMetricKey metricKey;

    final MetricsEngine engine;

    // Input is in input queue.
    TreeMultimap<Long, MetricProtos.EmrMetricRecord> inputQueue;

    // Output is in output cache.
    TreeMap<Long,MetricProtos.EmrMetricRecord> outputCache;

    // Tracking input cursor and output cursor.
    long inputCursor;
    long outputCursor;

    // Represents force advance output cursor.
    long maxOutputTime;

    // To enable/disable tracing. Only trace when MetricsConfig.traceids contains this id.
    boolean traceme=false;
    int tracemecnt=0;

    public MetricsProcessorBase(MetricsEngine engine, String instanceId, String process, String key, int interval) {
        this.engine = engine;

        this.instanceId = instanceId;
        this.process = process;
        this.key = key;
        this.interval = interval;
        this.metricKey = MetricsUtil.getEmrMetricKey(instanceId, process, key, interval);
        this.id = MetricsUtil.getStreamId(instanceId, process, key, interval);
        this.traceme = (MetricsConfig.traceids!=null && MetricsConfig.traceids.contains(id));

        inputQueue = TreeMultimap.create(Ordering.natural(), new CompareRecord());
        outputCache = new TreeMap<Long, MetricProtos.EmrMetricRecord>();
        
        inputCache = new Vector<MetricProtos.EmrMetricRecord>();
        outputCacheDuration = MetricsEngine.getOutputCacheDuration(interval);
        inputCacheDuration = MetricsEngine.getInputCacheDuration(interval);

        MetricProtos.ProcessorState state = engine.getProcessorState(metricKey);
        inputCursor = state.getInputCursor();
        outputCursor = state.getOutputCursor();
        maxOutputTime = 0;
        
        logger.info(String.format("Created %s ic: %d oc: %d", id, inputCursor, outputCursor));
        
        engine.register(this);
    }

    // add input record

    /**
     * Add input record to input queue.
     *
     * @param rec
     * @return true if rec is added to queue (rec is not empty), false otherwise.
     */
    public boolean addInputRecord (MetricProtos.EmrMetricRecord rec) {
        if (MetricsUtil.isEmpty(rec)) {
            return false;
        }
        
        long age = getInputAge(rec);
        if (age > 0) {
            // Do nothing for old input.
            return false;
        }
        long time = MetricsUtil.getMaxTimeStamp(rec);

        // Add input record to the input queue.
        synchronized (this) {
            if (!inputQueue.put(time, rec)) {
                // The same record is queued already.
                return false;
            }
            if (traceme && ++tracemecnt%10==0) {
                logger.info("{} addInputRecord {}", id, MetricsUtil.getMaxTimeStamp(rec));
            }
        }
        return true;
    }


    // add output record
    public void addOutputRecord (MetricProtos.EmrMetricRecord rec) {
        if (MetricsUtil.isEmpty(rec)) {
            return;
        }

        long age = getOutputAge(rec);
        if (age > 0) {
            // Do nothing for old output.
            return;
        }
        long time = MetricsUtil.getMaxTimeStamp(rec);
        synchronized (this) {
            outputCache.put(time, rec);
            maxOutputTime = Math.max(maxOutputTime, time);
            if (traceme && ++tracemecnt%10==0) {
                logger.info("{} addOutputRecord {}", id, time);
            }
        }
    }

    // process
    public abstract Vector<MetricProtos.EmrMetricRecord> process(long endtime);


    // input cursor
    public long getInputCursor () {
        return inputCursor;
    }

    protected void setInputCursor(long inputCursor) {
        this.inputCursor = inputCursor;
    }


    // id
    public String getId() {
        return id;
    }


    // output cursor
    public long getOutputCursor() {
        return outputCursor;
    }

    /**
     * Get all input records in the cache as a list (no sorting needed).
     */
    public Vector<MetricProtos.EmrMetricRecord> getInputRecords() {
        Vector<MetricProtos.EmrMetricRecord> output = new Vector<MetricProtos.EmrMetricRecord>();
        synchronized (this) {
            output.addAll(inputCache);
            output.addAll(inputQueue.values());
        }
        return output;
    }

    /**
     * Get all output records in the cache as a list (sorted ascending order).
     */
    public Vector<MetricProtos.EmrMetricRecord> getOutputRecords() {
        Vector<MetricProtos.EmrMetricRecord> output = new Vector<MetricProtos.EmrMetricRecord>();
        synchronized (this) {
            output.addAll(outputCache.values());
        }
        return output;
    }
    
    /**
     * Track input/output cursors for this processor.
     */
    public MetricProtos.ProcessorState getState () {
        MetricProtos.ProcessorState.Builder builder = MetricProtos.ProcessorState.newBuilder();
        builder.setKey(metricKey);
        builder.setInputCursor(inputCursor);
        builder.setOutputCursor(outputCursor);
        if (traceme) {
            logger.info("{} getState ic: {}", id, inputCursor);
        }
        if (traceme) {
            logger.info("{} getState oc: {}", id, outputCursor);
        }
        return builder.build();
    }

    /**
     * Get the min streamInterval start time in the input queue.
     */
    protected long getMinInputTime() {
        if (inputQueue.size() == 0) {
            return 0;
        }
        long stime = inputQueue.keySet().first();
        // Fast get min stime, since queue is sorted by stream stop time.
        long mintime = 0;
        for (MetricProtos.EmrMetricRecord record : inputQueue.get(stime)) {
            long min = MetricsUtil.getMinTimeStamp(record);
            if (mintime == 0 || min < mintime) {
                mintime = min;
            }
        }
        return mintime;
    }
    
    /**
     * Get the max streamInterval stop time in the input queue.
     */
    protected long getMaxInputTime() {
        if (inputQueue.size() == 0) {
            return 0;
        }
        // Result is the stop time of last stream in queue (sort by max timestap)
        return inputQueue.keySet().last();
    }



    /**
     * This function is invoked after implementation-specific processing.
     * It moves the output cursor forward to keep at most outputCacheDuration of output,
     * and removes expired records (older than cursors).
     */
    void removeExpiredRecords() {
        // Expire input if its stop time <= inputCursor.
        Vector<Long> expiredKeys = null;
        for (long key : inputQueue.keySet()) {
            if (key > inputCursor) {
               // no more expired input.
                break;
            }
            if (expiredKeys == null) {
                expiredKeys = new Vector<Long>();
            }
            expiredKeys.add(key);
        }
        if (expiredKeys != null) {
            for (long key : expiredKeys) {
                if (traceme) {
                    logger.info("{} expire input record {}", id, key);
                }
                inputCache.addAll(inputQueue.removeAll(key));
            }
        }

        // Expire output cursor by adjusting outputCursor forward.
        if (outputCursor < maxOutputTime - outputCacheDuration) {
            // adjust curosr to maxOuputTime - outputCacheDuration.
            outputCursor = maxOutputTime - outputCacheDuration;
            if (traceme) {
                logger.info("{} move up outputCursor {}", id, outputCursor);
            }
        }

        // Then expire oldest output if it's old than cursor.
        while (outputCache.size() > 0 &&
                outputCache.firstKey() < outputCursor) {
            long firstKey = outputCache.firstKey();
            if (traceme) {
                logger.info("{} expire output record {}", id, firstKey);
            }
            outputCache.remove(firstKey);
        }

        // Expire input cache.
        while (inputCache.size() > 0 &&
                getInputAge(inputCache.firstElement()) > inputCacheDuration) {
            inputCache.remove(0);
        }
    }

    long inputCacheDuration;
    Vector<MetricProtos.EmrMetricRecord> inputCache;
    long outputCacheDuration;

    long getInputAge (MetricProtos.EmrMetricRecord input) {
        return inputCursor - MetricsUtil.getMaxTimeStamp(input);
    }

    long getOutputAge (MetricProtos.EmrMetricRecord output) {
        return outputCursor - MetricsUtil.getMaxTimeStamp(output);
    }

    class CompareRecord implements Comparator<MetricProtos.EmrMetricRecord> {


        public boolean equals(Object obj) {
            return obj == this;
        }

        // Records are sorted first by max timestamp, then by first value or average, and then by
        // their bytes, so that only identical records compare equal.
        public int compare(MetricProtos.EmrMetricRecord o1, MetricProtos.EmrMetricRecord o2) {
            long st1 = MetricsUtil.getMaxTimeStamp(o1);
            long st2 = MetricsUtil.getMaxTimeStamp(o2);
            if (st1 < st2) {
                return -1;
            }else if (st1 > st2) {
                return 1;
            }

            // o1 == o2
            long v1 = getFirstValue(o1);
            long v2 = getFirstValue(o2);

            if (v1 < v2) {
                return -1;
            }
            else if (v1 > v2) {
                return 1;
            }
            return ByteString.unsignedLexicographicalComparator().compare(o1.toByteString(), o2.toByteString());
        }

        long getFirstValue (MetricProtos.EmrMetricRecord rec) {
            if (rec.getValuesCount() > 0) {
                MetricProtos.EmrMetricRawValue aval = rec.getValues(0);
                return aval.getValue();
            }
            if (rec.getValuesExCount() > 0) {
                return (long)rec.getValuesEx(0).getAverage();
            }
            return 0;
        }

    }

}
