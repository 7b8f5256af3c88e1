/*
 * Turns metric records fetched from a MetricsEngine into time-keyed series for charts.
 * getStreamRecords chooses input or output records according to the key's interval, and the two
 * getDataMap methods map each aggregated value's stop time, or each raw value's time, to a number
 * picked by the option's chart type. TreeMap keeps the timestamps in ascending order for plotting.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos;

import java.util.TreeMap;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataMap {
    static final Logger logger = LoggerFactory.getLogger(DataMap.class);

    /**
     * A key with interval 0 is looked up among the input records under a copy whose interval is
     * set to 10, leaving the caller's key unchanged. Any other interval is looked up among the
     * output records as given.
     */
    public static Vector<MetricProtos.EmrMetricRecord> getStreamRecords(MetricsEngine engine, MetricProtos.EmrMetricKey key) {
        Vector<MetricProtos.EmrMetricRecord> records;
        if (key.getInterval() == 0) {
            MetricProtos.EmrMetricKey.Builder keyBuilder = key.toBuilder();
            keyBuilder.setInterval(10);
            records = engine.getInputRecords(keyBuilder.build());
        } else {
            records = engine.getOutputRecords(key);
        }
        logger.info("getStreamRecords {} {}", MetricsUtil.getStreamId(key), records.size());
        return records;
    }

    /**
     * The first value stored for a timestamp wins, and within each record aggregated values are
     * read before raw values. Aggregates with count 0 are skipped unless the chart type is ERR, so
     * an error chart still plots a zero-count bucket. Raw values without a value are skipped.
     */
    public static TreeMap<Long, Double> getDataMapSingle(MetricsEngine engine, DataOption option) {
        TreeMap<Long, Double> dataMap = new TreeMap<>();
        Vector<MetricProtos.EmrMetricRecord> records = getStreamRecords(engine, option.key);
        for (MetricProtos.EmrMetricRecord record : records) {
            for (MetricProtos.EmrMetricAggregatedValue aggregatedValue : record.getValuesExList()) {
                if (aggregatedValue.getCount() == 0 && option.type != DataOption.ChartType.ERR) continue;
                double value = getNumericalValue(aggregatedValue, option.type);
                if (!dataMap.containsKey(aggregatedValue.getStop())) {
                    dataMap.put(aggregatedValue.getStop(), value);
                }
            }
            for (MetricProtos.EmrMetricRawValue rawValue : record.getValuesList()) {
                if (!rawValue.hasValue()) continue;
                if (!dataMap.containsKey(rawValue.getTime())) {
                    dataMap.put(rawValue.getTime(), (double) rawValue.getValue());
                }
            }
        }
        logger.info("getDataMapSingle {} {}", option.params, dataMap.size());
        return dataMap;
    }

    /**
     * COUNT, TP90, TP99, SUM and ERR each select their own field; any other type, including null,
     * falls back to the average.
     */
    public static double getNumericalValue(MetricProtos.EmrMetricAggregatedValue aggregatedValue, DataOption.ChartType type) {
        return type == DataOption.ChartType.COUNT ? aggregatedValue.getCount() :
                type == DataOption.ChartType.TP90 ? aggregatedValue.getTp90() :
                        type == DataOption.ChartType.TP99 ? aggregatedValue.getTp99() :
                                type == DataOption.ChartType.SUM ? aggregatedValue.getSum() :
                                        type == DataOption.ChartType.ERR ? aggregatedValue.getNumError() :
                                                aggregatedValue.getAverage();
    }

    /**
     * Each key's series index is its position k in option.keys. Example: keys [A, B] with data at
     * stop 1000 give {1000: {0: a, 1: b}}, while a timestamp where only B has data maps to {1: b}.
     * Unlike getDataMapSingle, a later value for the same timestamp and key overwrites an earlier
     * one.
     */
    public static TreeMap<Long, TreeMap<Integer, Double>> getDataMapMultiple(MetricsEngine engine, DataOption option) {
        TreeMap<Long, TreeMap<Integer, Double>> dataMap = new TreeMap<>();
        for (int k = 0; k < option.keys.size(); k++) {
            Vector<MetricProtos.EmrMetricRecord> records = getStreamRecords(engine, option.keys.get(k));
            for (MetricProtos.EmrMetricRecord record : records) {
                for (MetricProtos.EmrMetricAggregatedValue aggregatedValue : record.getValuesExList()) {
                    if (aggregatedValue.getCount() == 0 && option.type != DataOption.ChartType.ERR) continue;
                    long stop = aggregatedValue.getStop();
                    if (!dataMap.containsKey(stop)) {
                        dataMap.put(stop, new TreeMap<Integer, Double>());
                    }
                    dataMap.get(stop).put(k, getNumericalValue(aggregatedValue, option.type));
                }
                for (MetricProtos.EmrMetricRawValue rawValue : record.getValuesList()) {
                    if (!rawValue.hasValue()) continue;
                    if (!dataMap.containsKey(rawValue.getTime())) {
                        dataMap.put(rawValue.getTime(), new TreeMap<Integer, Double>());
                    }
                    dataMap.get(rawValue.getTime()).put(k, (double) rawValue.getValue());
                }
            }
        }
        logger.info("getDataMapMultiple {} {}", option.params, dataMap.size());
        return dataMap;
    }

}
