/*
 * Turns the accepted input records of one metric stream into records of fixed-interval aggregates.
 * Accepted records are indexed by interval start in inputValues. process aggregates every complete
 * interval between inputCursor and the start of the current interval, then emits the results as
 * output and advances inputCursor. It then drops expired queue records and indexed values. The
 * static helpers aggregate arbitrary records into one value, a time range or one-second buckets,
 * and touch no cursor.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Aggregate the incoming full value into the given number of seconds.
// Records from the values that fell into the same interval will be aggregated to
// one record, into one EmrMetricAggregatedValue in the same one record.
//
// idle: while inputQueue is empty, the current interval is forwarding to unixtime.now.
//
class IntervalAggregator extends MetricsProcessorBase {
	
	static final Logger logger = LoggerFactory.getLogger(IntervalAggregator.class);
	/**
	 * Caps aggregated values per output record; when there are more intervals, they are split
	 * across several records.
	 */
	public static final int MaxValuesPerRecord = 50;
	
	/**
	 * Interval length in milliseconds, the step used to walk buckets keyed in milliseconds.
	 */
	int durationMs;
	// Input values grouped by the start of their interval.
	IntervalValuesMap inputValues;

	public IntervalAggregator(MetricsEngine engine, String id, String process, String key, int interval) {
		super(engine, id, process, key, interval);
		durationMs = interval * 1000;
		inputValues = new IntervalValuesMap(interval);
	}

	// Keep the raw/aggregated values of accepted input records per interval for process()
	@Override
	public boolean addInputRecord(MetricProtos.EmrMetricRecord rec) {
		boolean r = super.addInputRecord(rec);
		if (r) {
			inputValues.add(rec);
		}
		return r;
	}

	@Override
	public Vector<MetricProtos.EmrMetricRecord> process(long currentTime) {
		Vector<MetricProtos.EmrMetricRecord> output = new Vector<MetricProtos.EmrMetricRecord>();
		// aggregate always returns the current interval start, so the cursor advances even when
		// there is no input.
		inputCursor = aggregate(currentTime, output);
		for (MetricProtos.EmrMetricRecord p : output) {
			addOutputRecord(p);
		}
		if (traceme) {
			logger.info(String.format(
					"%s aggregate input:%d output:%d records", 
					id, inputQueue.size(), output.size()));
		}
		// Runs after the cursor moves, so values of intervals just aggregated are dropped only
		// after their output exists.
		removeExpiredRecords();
		int rmvCount = inputValues.removeExpiredValues(inputCursor);
		if (traceme) {
			logger.info("{} removed {} expired values", id, rmvCount);
		}
		return output;
	}
	
	/**
	 * Retrieve records from the queue, build aggregated values and save until a new interval.
	 */
	private long aggregate(long currentTime, Vector<MetricProtos.EmrMetricRecord> output) {
		if (traceme) {
			logger.info("{} aggregate {}", id, currentTime);
		}
		// Only complete intervals are aggregated. Example: interval 10 and currentTime 12345 give
		// 10000, so the bucket [10000, 20000) waits for a later call.
		long inputStopTime = TimeInterval.getIntervalStart(currentTime, interval);
		long minTime = getMinInputTime();
		if (inputQueue.size() == 0 || minTime >= inputStopTime || inputCursor >= inputStopTime) {
			return inputStopTime;
		}
		// Aggregate and save the records to new aggregated values.
		long fromTime = Math.max(inputCursor, minTime);
		// Starts at the later of the cursor and the earliest queued input, snapped to an interval
		// start, so intervals already emitted are not repeated.
		long begin = TimeInterval.getIntervalStart(fromTime, interval);
		long end = inputStopTime;
		MetricProtos.EmrMetricRecord.Builder pb = null;
		// Each non-empty bucket becomes one aggregated value covering [t, t + durationMs).
		for (long t = begin; t < end; t += durationMs) {
			// Get all the values in the range of the interval.
			if (!inputValues.contains(t)) {
				continue;
			}
			ValueCountMap m = new ValueCountMap();
			m.addRawValues(inputValues.getRvalues(t));
			m.addAggValues(inputValues.getAvalues(t));
			if (m.isEmpty()) {
				continue;
			}
			MetricProtos.EmrMetricAggregatedValue oneAv = m.aggregate(t, t + durationMs);
			if (pb == null) {
				pb = MetricProtos.EmrMetricRecord.newBuilder();
			}
			pb.addValuesEx(oneAv);
			// Save the aggregated one record if reached the limit.
			if (pb.getValuesExCount() >= MaxValuesPerRecord) {
				// Example: 120 non-empty buckets give records of 50, 50 and 20 values.
				MetricProtos.EmrMetricRecord aggregatedRecord = pb.setKey(metricKey).build();
				pb = null;
				output.add(aggregatedRecord);
			}
		} // for all the interval
		// The rest from the loop, which can has less than the threashold elements
		if (pb != null && pb.getValuesExCount() > 0) {
			output.add(pb.setKey(metricKey).build());
		}
		return inputStopTime;
	}
	
	// Aggregate values into specific range, so not maintain the cursor 
	public static MetricProtos.EmrMetricAggregatedValue aggregateInterval(
			Vector<MetricProtos.EmrMetricRecord> records, TimeInterval interval) {
		// A raw value counts if start <= time < stop; an aggregated value counts if it overlaps
		// the range at all. Both breaks assume ascending times within a record, so the rest of
		// that record is skipped once one value lies past stop. Returns null when nothing falls in
		// range.
		ValueCountMap m = new ValueCountMap();
		for (MetricProtos.EmrMetricRecord r : records) {
			for (MetricProtos.EmrMetricRawValue v : r.getValuesList()) {
				if (v.getTime() < interval.start) {
					continue;
				} else if (v.getTime() >= interval.stop) {
					break;
				} else {
					m.add(v);
				}
			}
			for (MetricProtos.EmrMetricAggregatedValue av : r.getValuesExList()) {
				if (av.getStop() <= interval.start) {
					continue;
				} else if (av.getStart() >= interval.stop) {
					break;
				} else {
					m.add(av);
				}
			}
		}
		return m.isEmpty() ? null : m.aggregate(interval);
	}
	
	public static class TimeInterval {
		public final long start;
		public final long stop;
		final int duration;
		
		public static long getIntervalStart(long millisecondTimetick, int duration_) {
			// duration_ is in seconds here, e.g. (12345, 10) gives 10000.
			return millisecondTimetick - millisecondTimetick % (duration_ * 1000);
		}
		public TimeInterval(long millisecondTimetick, int duration_) {
			// Here duration_ is in the timestamp's own unit, milliseconds, e.g. (12345, 1000)
			// gives [12000, 13000).
			start = millisecondTimetick - millisecondTimetick % duration_;
			stop = start + duration_;
			duration = duration_;
		}
		public boolean contains(long millisecondTimetick) {
			return millisecondTimetick >= start && millisecondTimetick < stop;
		}
		TimeInterval getNextInterval() {
			return new TimeInterval(stop, duration);
		}
		@Override
		public String toString() {
			return String.format("[%d, %d)", start, stop);
		}
	}
	
	/**
	 * Convert a list of raw values to aggregated values for each one-second interval.
	 */
	public static MetricProtos.EmrMetricRecord aggregateRawValues(
			MetricProtos.EmrMetricRecord rec, int maxPoints) {
		// Returns rec unchanged if it has at most maxPoints values, or fewer than (whole seconds
		// of duration + 1) × maxPoints values. Example: maxPoints 100 and a duration of 4000 give
		// a threshold of 500, so 300 values stay raw.
		int count = rec.getValuesCount();
		if (count <= maxPoints) {
			return rec;
		}
		if (count < (((int)(MetricsUtil.getDuration(rec) / 1000L)) + 1) * maxPoints) {
			return rec;
		}
		MetricProtos.EmrMetricRecord.Builder ar = MetricProtos.EmrMetricRecord.newBuilder();
		ar.setKey(rec.getKey());
		// Buckets start at the first value's one-second boundary and assume ascending times. A
		// value past the current bucket closes it and opens the bucket that holds that value, so
		// seconds with no values get no entry.
		TimeInterval interval = new TimeInterval(rec.getValues(0).getTime(), 1000);
		ValueCountMap m = new ValueCountMap();
		for (MetricProtos.EmrMetricRawValue v : rec.getValuesList()) {
			if (v.getTime() < interval.stop)	{
				m.add(v);
			} else {
				ar.addValuesEx(m.aggregate(interval));
				interval = new TimeInterval(v.getTime(), 1000);
				m = new ValueCountMap();
				m.add(v);
			}
		}
		// Flushes the last bucket, which the loop closes only when a later value arrives.
		if (!m.isEmpty()) {
			ar.addValuesEx(m.aggregate(interval));
		}
		return ar.build();
	}
	
	public static MetricProtos.EmrMetricAggregatedValue aggregateRecords(
			Vector<MetricProtos.EmrMetricRecord> recs) {
		// Null when there are no records; otherwise one aggregate over every value of all records.
		if (recs.size() == 0) {
			return null;
		}
		ValueCountMap m = new ValueCountMap();
		m.addRecords(recs);
		return m.aggregate();
	}
}
