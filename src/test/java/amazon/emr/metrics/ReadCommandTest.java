/*
 * Checks the usage text and the --read command on files written by the project's own writers. The
 * files are a raw record file, an output file and its chunk index, each read by running the
 * command in its own JVM. The helpers build records from raw values with an optional value and
 * error, or as one 10-second aggregate.
 */
package amazon.emr.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import amazon.emr.MetricProtos.EmrMetricRawValue;
import amazon.emr.MetricProtos.EmrMetricRecord;

import java.io.File;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The usage text, and --read of the files that the project's writers make. */
public class ReadCommandTest {
  /**
   * Used as the first value's time and as the aggregate's interval start.
   */
  static final long t0 = 1700000000000L;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A null value or error leaves that field unset.
   */
  static EmrMetricRawValue raw(long time, Long value, String error) {
    EmrMetricRawValue.Builder v = EmrMetricRawValue.newBuilder().setTime(time);
    if (value != null) {
      v.setValue(value);
    }
    if (error != null) {
      v.setError(error);
    }
    return v.build();
  }

  static EmrMetricRecord record(String id, EmrMetricRawValue... values) {
    EmrMetricRecord.Builder r = EmrMetricRecord.newBuilder().setKey(MetricsUtil.getEmrMetricKeyFromId(id));
    for (EmrMetricRawValue v : values) {
      r.addValues(v);
    }
    return r.build();
  }

  /** One record of id holding the 10-second aggregate of the raw values. */
  static EmrMetricRecord aggregated(String id, EmrMetricRawValue... values) {
    ValueCountMap m = new ValueCountMap();
    for (EmrMetricRawValue v : values) {
      m.add(v);
    }
    return EmrMetricRecord.newBuilder().setKey(MetricsUtil.getEmrMetricKeyFromId(id))
        .addValuesEx(m.aggregate(t0, t0 + 10000)).build();
  }

  @Test
  public void usageWithoutAKnownFlag() throws Exception {
    // With no arguments, and with an unknown flag, the command prints usage and exits 0.
    for (String[] args : new String[][] {{}, {"--nosuchflag"}}) {
      Command c = Command.run(args);
      assertEquals(0, c.exitCode);
      assertTrue(c.out, c.out.contains("Amazon EMR Metric Utility Usage Examples:"));
      assertTrue(c.out, c.out.contains("metrics-server --read"));
    }
  }

  @Test
  public void readRawRecordFile() throws Exception {
    String file = new File(tmp.getRoot(), "i-test_01234_raw.bin").getPath();
    new RecordWriter<EmrMetricRecord>(file).appendAndFlush(record("i-test:Proc:Latency:0",
        raw(t0, 120L, null), raw(t0 + 1000, 80L, "Timeout")));

    Command c = Command.run("--read", file);
    assertEquals(c.err, 0, c.exitCode);
    assertTrue(c.out, c.out.contains(t0 + " i-test:Proc:Latency:0 v:120 0\n"));
    assertTrue(c.out, c.out.contains((t0 + 1000) + " i-test:Proc:Latency:0 v:80 e:Timeout 1000\n"));
    // The duration is 1000, the last time minus the first. The average is (120 + 80) / 2 = 100,
    // the sum is 200 and there is one error. Numbers print zero-padded with two decimals.
    assertTrue(c.out, c.out.contains("Total duration:1000 avg:0100.00 ct:2 t90:0120.00 sum:0200.00 er:1"));
  }

  @Test
  public void readOutputFileAndChunkIndexWithFilter() throws Exception {
    File dir = tmp.getRoot();
    String index = new File(dir, "agg_chunk_index.bin").getPath();
    // The writer puts its files under dir/agg and indexes them in index, naming the first
    // output_000.bin.
    OutputChunkWriter writer = new OutputChunkWriter(new File(dir, "agg").getPath(), index);
    Vector<EmrMetricRecord> records = new Vector<EmrMetricRecord>();
    records.add(aggregated("i-test:Proc:Latency:10", raw(t0, 100L, null), raw(t0 + 10, 300L, "Timeout")));
    records.add(aggregated("i-test:Proc:Heap:10", raw(t0, 7L, null)));
    writer.write(records);
    String output = new File(dir, "agg/output_000.bin").getPath();

    Command c = Command.run("--read", output);
    assertTrue(c.out, c.out.contains(
        t0 + " i-test:Proc:Latency:10 ct:  2 avg:0200.00 tp90:0300.00 sum:0400.00 er:1 Timeout 1 0\n"));
    assertTrue(c.out, c.out.contains(" i-test:Proc:Heap:10 ct:  1 avg:0007.00"));

    // The filter keeps only records whose stream id contains Heap.
    c = Command.run("--read", output, "--filter", "Heap");
    assertTrue(c.out, c.out.contains("i-test:Proc:Heap:10"));
    assertFalse(c.out, c.out.contains("Latency"));

    c = Command.run("--read", index);
    // The index line holds the entry number, t0 padded to 13 columns, the output path and the byte
    // range [0, file length).
    assertTrue(c.out, c.out.contains(
        String.format("   0 %13d %s [0,%d) 0\n", t0, output, new File(output).length())));
  }
}
