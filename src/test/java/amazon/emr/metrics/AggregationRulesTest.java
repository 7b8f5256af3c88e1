/*
 * Tests the rules below the engine's cycle, using one shared engine that is built once and passed
 * to every IntervalAggregator. The first two tests check how IntervalAggregator closes fixed
 * intervals against a cursor time and splits its output into records. The next two check how
 * ValueCountMap and ErrorMap count values, percentiles and errors, both from raw values and when
 * merging aggregates. The last test checks when aggregateRawValues turns raw values into
 * one-second aggregates. Every record is built by recordOf, so each value equals its time's offset
 * from t0.
 */
package amazon.emr.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import amazon.emr.MetricProtos.EmrMetricAggregatedValue;
import amazon.emr.MetricProtos.EmrMetricErrorItem;
import amazon.emr.MetricProtos.EmrMetricRawValue;
import amazon.emr.MetricProtos.EmrMetricRecord;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that aggregation rests on: intervals, percentiles, errors, one-second buckets. */
public class AggregationRulesTest {
  /**
   * t0 is a multiple of 300000 ms, so it also starts a 10-second and a 60-second interval, and
   * interval edges in these tests fall at t0 + k * 10000.
   */
  static final long t0 = 1700000100000L; // a 300-second interval start
  /**
   * Shared by every test in the class and shut down once in stopEngine.
   */
  static MetricsEngine engine;

  @BeforeClass
  public static void startEngine() throws Exception {
    // The static flag is raised only for the constructor and lowered right after, so it applies to
    // this engine alone and not to engines built later.
    MetricsConfig config = new MetricsConfig(true);
    // Clears the metrics root and uploads and recreates the raw directory; the interval start it
    // returns is not needed here.
    EngineCycleTest.clearRootAndUploads(config);
    MetricsConfig.disableEngineCycle = true;
    engine = new MetricsEngine(config);
    MetricsConfig.disableEngineCycle = false;
  }

  @AfterClass
  public static void stopEngine() {
    engine.shutdown();
  }

  /**
   * Every record is for stream i-r:P:K:0, and each value is its time minus t0, so time t0 + 5000
   * carries value 5000.
   */
  static EmrMetricRecord recordOf(long... times) {
    EmrMetricRecord.Builder r = EmrMetricRecord.newBuilder().setKey(MetricsUtil.getEmrMetricKeyFromId("i-r:P:K:0"));
    for (long t : times) {
      r.addValues(EmrMetricRawValue.newBuilder().setTime(t).setValue(t - t0));
    }
    return r.build();
  }

  @Test
  public void intervalAggregatorEmitsCompleteIntervalsOnlyFiftyValuesARecord() {
    // A 10-second aggregator. The times t0+5000, t0+15000, ..., t0+605000 put exactly one value in
    // each of 61 consecutive intervals.
    IntervalAggregator ia = new IntervalAggregator(engine, "i-r", "P", "K", 10);
    long[] times = new long[61];
    for (int i = 0; i < times.length; i++) {
      times[i] = t0 + i * 10000L + 5000;
    }
    assertTrue(ia.addInputRecord(recordOf(times)));

    // 60 complete intervals; [t0 + 600000, t0 + 610000) is still open at t0 + 605000
    Vector<EmrMetricRecord> out = ia.process(t0 + 605000);
    // Sixty closed intervals leave as records of at most 50 aggregated values: 50, then 10.
    assertEquals(2, out.size());
    assertEquals(50, out.get(0).getValuesExCount());
    assertEquals(10, out.get(1).getValuesExCount());
    // The output key is the input stream with its interval 0 replaced by the aggregator's 10.
    assertEquals("i-r:P:K:10", MetricsUtil.getStreamId(out.get(0).getKey()));
    assertEquals(t0, out.get(0).getValuesEx(0).getStart());
    // The sixtieth interval is [t0 + 590000, t0 + 600000), so the second record's last value stops
    // at t0 + 600000.
    assertEquals(t0 + 600000, out.get(1).getValuesEx(9).getStop());

    // Moving the time to t0 + 615000 closes [t0 + 600000, t0 + 610000), which holds only the value
    // at t0 + 605000.
    out = ia.process(t0 + 615000);
    assertEquals(1, out.size());
    assertEquals(t0 + 600000, out.get(0).getValuesEx(0).getStart());
    assertEquals(1, out.get(0).getValuesEx(0).getCount());
    // No values remain, and intervals without values produce no record.
    assertEquals(0, ia.process(t0 + 625000).size());
    // input older than the cursor is refused
    assertFalse(ia.addInputRecord(recordOf(t0 + 5000)));
  }

  @Test
  public void recordsOfTwoProcessesEndingAtOneTimeWithOneFirstValueBothStay() {
    // Aggregates the All process. p and q have identical values and differ only in their process,
    // Q.
    IntervalAggregator ia = new IntervalAggregator(engine, "i-r", "All", "K", 10);
    EmrMetricRecord p = recordOf(t0 + 1000, t0 + 2000);
    EmrMetricRecord q = p.toBuilder().setKey(MetricsUtil.getEmrMetricKeyFromId("i-r:Q:K:0")).build();
    assertTrue(ia.addInputRecord(p));
    assertTrue(ia.addInputRecord(q));
    // Neither record replaces the other, even though both end at the same time with the same first
    // value.
    assertEquals(2, ia.getInputRecords().size());
    // Both records' two values fall in [t0, t0 + 10000), giving 2 + 2 = 4.
    assertEquals(4, ia.process(t0 + 10000).get(0).getValuesEx(0).getCount());
  }

  @Test
  public void valueCountMapPercentilesAveragesAndErrors() {
    // Values 1..99 are added, and 33, 66 and 99 also carry error E. One more entry at t0 has error
    // F and no value.
    ValueCountMap m = new ValueCountMap();
    for (int v = 1; v <= 99; v++) {
      EmrMetricRawValue.Builder raw = EmrMetricRawValue.newBuilder().setTime(t0 + v).setValue(v);
      m.add(v % 33 == 0 ? raw.setError("E").build() : raw.build());
    }
    m.add(EmrMetricRawValue.newBuilder().setTime(t0).setError("F").build());
    EmrMetricAggregatedValue a = m.aggregate(t0, t0 + 1000);
    // The F entry has no value and is not counted. Values with errors still count, so the count is
    // 99, the sum is 1 + ... + 99 = 4950 and the average is 50.
    assertEquals(99, a.getCount());
    assertEquals(4950, a.getSum());
    assertEquals(50.0, a.getAverage(), 0);
    // Among the sorted values 1..99, the 90th is 90 and the 99th is 99.
    assertEquals(90, a.getTp90());
    assertEquals(99, a.getTp99());
    // Three E errors and one F make 4, and the most frequent error, E with count 3, comes first.
    assertEquals(4, a.getNumError());
    assertEquals("E", a.getErrors(0).getError());
    assertEquals(3, a.getErrors(0).getCount());

    ValueCountMap merged = new ValueCountMap();
    // Merging a with an aggregate of count 1 and sum 15 spans t0..t0 + 2000 and gives count 100
    // and average (4950 + 15) / 100 = 49.65.
    merged.add(a);
    merged.add(EmrMetricAggregatedValue.newBuilder().setStart(t0 + 1000).setStop(t0 + 2000)
        .setCount(1).setSum(15).setAverage(15).build());
    EmrMetricAggregatedValue b = merged.aggregate();
    assertEquals(t0, b.getStart());
    assertEquals(t0 + 2000, b.getStop());
    assertEquals(100, b.getCount());
    assertEquals(49.65, b.getAverage(), 1e-9);
    // The merged tp90 is 50, not a's 90, so a merged aggregate's percentiles are not recomputed
    // from a's original values.
    assertEquals(50, b.getTp90());
    assertEquals(4, b.getNumError());

    // A map holding only an error is not empty, yet its aggregate counts zero values.
    ValueCountMap errorsOnly = new ValueCountMap();
    errorsOnly.add(EmrMetricRawValue.newBuilder().setTime(t0).setError("F").build());
    assertFalse(errorsOnly.isEmpty());
    assertEquals(0, errorsOnly.aggregate().getCount());
  }

  @Test
  public void errorMapFoldsPast31DistinctErrorsAndTopsByCount() {
    ErrorMap errors = new ErrorMap();
    // Error e<i> is added with count i, so 40 distinct errors total 1 + ... + 40 = 820.
    for (int i = 1; i <= 40; i++) {
      errors.add("e" + i, i);
    }
    EmrMetricAggregatedValue.Builder b = EmrMetricAggregatedValue.newBuilder();
    errors.export(b);
    // The export keeps the 31 most frequent errors, e40 down to e10, and folds e1..e9 into one
    // others item of count 1 + ... + 9 = 45.
    assertEquals(32, b.getErrorsCount());
    assertEquals("e40", b.getErrors(0).getError());
    assertEquals("e10", b.getErrors(30).getError());
    EmrMetricErrorItem others = b.getErrors(31);
    assertEquals("others", others.getError());
    assertEquals(45, others.getCount());
    assertEquals(820, errors.getTotalCount());
    // getTop(3) returns e40, e39 and e38 in that order.
    assertEquals("e38", errors.getTop(3).get(2).getKey());
    // getTop(0) returns ten entries.
    assertEquals(10, errors.getTop(0).size());

    // a record's raw errors count once each; its aggregated errors count only without raw values
    ErrorMap fromRecords = new ErrorMap();
    // The first record has a raw error, so only that raw error counts (1). The second has no raw
    // values, so its aggregated count of 5 counts. Total 6, with agg on top.
    EmrMetricErrorItem item = EmrMetricErrorItem.newBuilder().setError("agg").setCount(5).build();
    EmrMetricAggregatedValue withError = EmrMetricAggregatedValue.newBuilder().addErrors(item).build();
    fromRecords.add(EmrMetricRecord.newBuilder().addValuesEx(withError)
        .addValues(EmrMetricRawValue.newBuilder().setTime(t0).setError("raw")).build());
    fromRecords.add(EmrMetricRecord.newBuilder().addValuesEx(withError).build());
    assertEquals(6, fromRecords.getTotalCount());
    assertEquals("agg", fromRecords.getTop(1).get(0).getKey());
  }

  @Test
  public void rawValuesBecomeOneSecondAggregatesOnlyWhenDense() {
    // Sixty values 10 ms apart start at t0, and sixty more start at t0 + 3000.
    long[] dense = new long[120];
    for (int i = 0; i < 60; i++) {
      dense[i] = t0 + i * 10;
      dense[60 + i] = t0 + 3000 + i * 10;
    }
    // 120 values in under four seconds: at least 20 a second
    EmrMetricRecord r = IntervalAggregator.aggregateRawValues(recordOf(dense), 20);
    // The raw values are all replaced by aggregates, one for each second that has values.
    assertEquals(0, r.getValuesCount());
    assertEquals(2, r.getValuesExCount());
    // seconds without values get no entry
    assertEquals(t0, r.getValuesEx(0).getStart());
    assertEquals(t0 + 1000, r.getValuesEx(0).getStop());
    // All of the first sixty values fall in [t0, t0 + 1000).
    assertEquals(60, r.getValuesEx(0).getCount());
    assertEquals(t0 + 3000, r.getValuesEx(1).getStart());
    assertEquals(60, r.getValuesEx(1).getCount());
    // The key is kept unchanged.
    assertEquals(r.getKey(), recordOf(t0).getKey());

    // 120 values over four seconds are fewer than 30 a second: they stay raw, as do 2 or fewer
    dense[119] = t0 + 3999;
    EmrMetricRecord sparse = recordOf(dense);
    // The last value's time is moved to t0 + 4000 while its value stays 3999, and the record must
    // come back equal, so it stays raw.
    sparse = sparse.toBuilder().setValues(119, sparse.getValues(119).toBuilder().setTime(t0 + 4000)).build();
    assertEquals(sparse, IntervalAggregator.aggregateRawValues(sparse, 30));
    EmrMetricRecord few = recordOf(t0, t0 + 1);
    // Two values with a threshold of 2 also come back unchanged.
    assertEquals(few, IntervalAggregator.aggregateRawValues(few, 2));
  }
}
