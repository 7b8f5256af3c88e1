/*
 * Indexes raw and aggregated metric values by the start of the interval they fall in: raw values
 * by their time, aggregated ones by their start. Keys are interval starts in milliseconds held in
 * TreeMaps, so lookups need an exact start and expiry removes keys from the smallest upward.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos;

import java.util.TreeMap;
import java.util.Vector;

public class IntervalValuesMap {
	
	/**
	 * Interval length in seconds, as getIntervalStart expects.
	 */
	int interval;
	TreeMap<Long, Vector<MetricProtos.EmrMetricRawValue>> rvalues;
	TreeMap<Long, Vector<MetricProtos.EmrMetricAggregatedValue>> avalues;

	IntervalValuesMap(int interval) {
		this.interval = interval;
		rvalues = new TreeMap<Long, Vector<MetricProtos.EmrMetricRawValue>>();
		avalues = new TreeMap<Long, Vector<MetricProtos.EmrMetricAggregatedValue>>();
	}

	public void add(MetricProtos.EmrMetricRecord rec) {
		for (MetricProtos.EmrMetricRawValue rv : rec.getValuesList()) {
			ensureRaw(rv.getTime()).add(rv);
		}
		for (MetricProtos.EmrMetricAggregatedValue ag : rec.getValuesExList()) {
			ensureAgg(ag.getStart()).add(ag);
		}
	}

	/**
	 * Remove values between the beginning and the parameter cutTime.
	 */
	public int removeExpiredValues(long cutTime) {
		// Counts buckets removed, not values. Example: with rvalues keys 10000, 20000 and 30000
		// and cutTime 30000, two keys are removed and 30000 stays.
		int cnt = 0;
		// remove raw values
		while (!rvalues.isEmpty()) {
			long t = rvalues.firstKey();
			if (t >= cutTime) {
				break;
			}
			rvalues.remove(t);
			cnt++;
		}
		// remove aggregated values
		while (!avalues.isEmpty()) {
			long t = avalues.firstKey();
			if (t >= cutTime) {
				break;
			}
			avalues.remove(t);
			cnt++;
		}
		return cnt;
	}

	/**
	 * Null when no raw value fell in that interval; timestamp must be an exact interval start.
	 */
	public Vector<MetricProtos.EmrMetricRawValue> getRvalues(long timestamp) {
		return rvalues.get(timestamp);
	}
	
	public Vector<MetricProtos.EmrMetricAggregatedValue> getAvalues(long timestamp) {
		return avalues.get(timestamp);
	}
	
	/**
	 * True if either map has a bucket at exactly t.
	 */
	public boolean contains(long t) {
		return rvalues.containsKey(t) || avalues.containsKey(t);
	}
	
	private synchronized Vector<MetricProtos.EmrMetricRawValue> ensureRaw(long t) {
		// Snaps t down to its interval start, e.g. 12345 with interval 10 gives 10000, then
		// creates the bucket if it is absent.
		long s = IntervalAggregator.TimeInterval.getIntervalStart(t, interval);
		if (!rvalues.containsKey(s)) {
			rvalues.put(s, new Vector<MetricProtos.EmrMetricRawValue>());
		}
		return rvalues.get(s);
	}

	private synchronized Vector<MetricProtos.EmrMetricAggregatedValue> ensureAgg(long t) {
		long s = IntervalAggregator.TimeInterval.getIntervalStart(t, interval);
		if (!avalues.containsKey(s)) {
			avalues.put(s, new Vector<MetricProtos.EmrMetricAggregatedValue>());
		}
		return avalues.get(s);
	}
	
}
