/*
 * Drives MetricsEngine by explicit doCycleWork calls over raw record files written to HDFS, then
 * checks what it built. The checks cover the cursor, the aggregated outputs for four streams and
 * three intervals, the chunk indexes, the engine state and the S3 upload state and objects. The
 * first test also checks that a new engine restores the same cursor and outputs. The second checks
 * that a raw file read while its last record is incomplete yields all of its values once.
 * clearRootAndUploads is also used by AggregationRulesTest.
 */
package amazon.emr.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import amazon.emr.MetricProtos.EmrMetricAggregatedValue;
import amazon.emr.MetricProtos.EmrMetricRawValue;
import amazon.emr.MetricProtos.EmrMetricRecord;
import amazon.emr.MetricProtos.EngineState;
import amazon.emr.MetricProtos.FileChunk;
import amazon.emr.MetricProtos.S3UploadState;

import com.amazonaws.services.s3.AmazonS3Client;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The engine: one cycle over raw records on HDFS, its files, its S3 upload, and a restore. */
public class EngineCycleTest {
  /**
   * One input stream, i-eng:Proc, is expected to yield outputs for its process, for All, and for
   * both again under global.
   */
  static final String[] streams = {"i-eng:Proc", "i-eng:All", "global:Proc", "global:All"};

  final MetricsConfig config = new MetricsConfig(true);
  MetricsEngine engine;

  /**
   * Clears the metrics root on HDFS and the uploads on S3; returns a 300-second interval start
   * at least 20 minutes back.
   */
  static long clearRootAndUploads(MetricsConfig config) throws Exception {
    FileSystem.get(new Configuration()).delete(new Path("/mnt/var/lib/hadoop"), true);
    S3ChunkOutputStream.delete(config.s3root);
    MetricsUtil.ensureDir(config.rawDir);
    return IntervalAggregator.TimeInterval.getIntervalStart(System.currentTimeMillis() - 20 * 60000L, 300);
  }

  /**
   * Writes ten minutes of values of the stream id, one a second, a record a minute; every tenth
   * value has the error Timeout.
   */
  static void writeRawMinutes(MetricsConfig config, String id, long start) throws Exception {
    // Each minute's values are 0..59, summing to 1770. The error falls at seconds 0, 10, ..., 50,
    // six per minute. The records are appended to the single raw file i-eng_00042_raw.bin.
    Vector<EmrMetricRecord> records = new Vector<EmrMetricRecord>();
    for (int m = 0; m < 10; m++) {
      EmrMetricRecord.Builder r = EmrMetricRecord.newBuilder().setKey(MetricsUtil.getEmrMetricKeyFromId(id));
      for (int s = 0; s < 60; s++) {
        EmrMetricRawValue.Builder v = EmrMetricRawValue.newBuilder().setTime(start + (m * 60 + s) * 1000L).setValue(s);
        r.addValues(s % 10 == 0 ? v.setError("Timeout") : v);
      }
      records.add(r.build());
    }
    new RecordWriter<EmrMetricRecord>(config.rawDir + "/i-eng_00042_raw.bin").appendAndFlush(records);
  }

  /**
   * Counts aggregated values only; raw values are ignored.
   */
  static int countValues(Vector<EmrMetricRecord> records) {
    int n = 0;
    for (EmrMetricRecord r : records) {
      n += r.getValuesExCount();
    }
    return n;
  }

  @Before
  public void setUp() {
    // Cycles here run only through the doCycleWork calls in each test, and tearDown lowers the
    // flag again.
    MetricsConfig.disableEngineCycle = true;
  }

  @After
  public void tearDown() {
    MetricsConfig.disableEngineCycle = false;
    // The engine is null when a test fails before building one.
    if (engine != null) {
      engine.shutdown();
    }
  }

  @Test
  public void cycleAggregatesWritesUploadsAndRestores() throws Exception {
    long start = clearRootAndUploads(config);
    writeRawMinutes(config, "i-eng:Proc:Latency:0", start);
    // The last raw value is at second 599.
    long maxTime = start + 599000;

    engine = new MetricsEngine(config);
    engine.doCycleWork(1);

    // the cursor waits two minutes for late input: 47 complete 10-s intervals, 7 of 60 s and one
    // of 300 s
    long cursor = maxTime - MetricsEngine.LateArrivalGracePeriod;
    // With a two-minute grace, the cursor is start + 479000. Ten-second intervals up to [start +
    // 460000, start + 470000) are closed, which is 47. Sixty-second intervals up to start + 420000
    // are closed, which is 7. One 300-second interval is closed.
    assertEquals(cursor, engine.cursor());
    for (String stream : streams) {
      Vector<EmrMetricRecord> out10 = engine.getOutputRecords(MetricsUtil.getEmrMetricKeyFromId(stream + ":Latency:10"));
      assertEquals(stream, 47, countValues(out10));
      assertEquals(stream, 7, countValues(engine.getOutputRecords(MetricsUtil.getEmrMetricKeyFromId(stream + ":Latency:60"))));
      Vector<EmrMetricRecord> out300 = engine.getOutputRecords(MetricsUtil.getEmrMetricKeyFromId(stream + ":Latency:300"));
      assertEquals(stream, 1, countValues(out300));
      // The first 300 seconds hold 300 values. The sum is 5 * 1770, and 5 minutes * 6 errors gives
      // 30. Values with errors still count.
      EmrMetricAggregatedValue v = out300.get(0).getValuesEx(0);
      assertEquals(start, v.getStart());
      assertEquals(start + 300000, v.getStop());
      assertEquals(300, v.getCount());
      assertEquals(5 * 1770, v.getSum());
      assertEquals(30, v.getNumError());
    }

    // One raw chunk covers the whole file, spanning the first value's time to the last.
    Vector<FileChunk> raw = MetricsReader.readChunkIndex(config.rawChunkIndexFile);
    assertEquals(1, raw.size());
    assertEquals(start, raw.get(0).getMinTime());
    assertEquals(maxTime, raw.get(0).getMaxTime());
    Vector<FileChunk> agg = MetricsReader.readChunkIndex(config.aggChunkIndexFile);
    assertEquals(1, agg.size());
    assertEquals(config.aggDir + "/output_000.bin", agg.get(0).getFilePath());
    // The single output file holds one record for each of the 4 streams at each of the 3
    // intervals.
    assertEquals(4 * 3, MetricRecordReader.readMetricsFile(agg.get(0)).size());
    Vector<EngineState> states = MetricsReader.readEngineStateFile(config.engineStateFile);
    assertEquals(cursor, states.lastElement().getCursor());

    S3UploadState uploaded = MetricsReader.readS3UploadStateFile(config.s3UploadStateFile);
    // Both upload offsets equal their index file lengths, so every index entry so far has been
    // uploaded.
    assertEquals(MetricsUtil.getFileLength(config.rawChunkIndexFile), uploaded.getRawOffset());
    assertEquals(MetricsUtil.getFileLength(config.aggChunkIndexFile), uploaded.getAggOffset());
    AmazonS3Client s3 = ChunkUtil.createS3Client();
    String rawKey = S3Path.parse(config.s3rawDir).s3key;
    // The raw chunk on S3 is named after its max time and has the local raw file's length.
    assertEquals(MetricsUtil.getFileLength(config.rawDir + "/i-eng_00042_raw.bin"),
        s3.getObjectMetadata("example-metrics-bucket", rawKey + "/chunk_" + maxTime + ".bin").getContentLength());
    assertTrue(s3.doesObjectExist("example-metrics-bucket", rawKey + "/chunk_index.bin"));
    assertEquals(MetricsUtil.getFileLength(config.aggDir + "/output_000.bin"), s3.getObjectMetadata("example-metrics-bucket",
        S3Path.parse(config.s3aggDir).s3key + "/chunk_" + agg.get(0).getMaxTime() + ".bin").getContentLength());

    engine.shutdown();
    // A new engine built on the same files must come back with the same cursor and outputs,
    // without running a cycle.
    engine = new MetricsEngine(config);
    assertEquals(cursor, engine.cursor());
    for (String stream : streams) {
      assertEquals(stream, 47, countValues(engine.getOutputRecords(MetricsUtil.getEmrMetricKeyFromId(stream + ":Latency:10"))));
      assertEquals(stream, 1, countValues(engine.getOutputRecords(MetricsUtil.getEmrMetricKeyFromId(stream + ":Latency:300"))));
    }
  }

  @Test
  public void aRawFileCaughtMidRecordIsReadAgainWhole() throws Exception {
    long start = clearRootAndUploads(config);
    writeRawMinutes(config, "i-eng:Proc:Latency:0", start);
    // another process's ten minutes, its last record still being written
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (EmrMetricRecord r : MetricRecordReader.readMetricsFile(config.rawDir + "/i-eng_00042_raw.bin")) {
      // Each record is copied under the process Other and written length-delimited into one byte
      // array.
      r.toBuilder().setKey(MetricsUtil.getEmrMetricKeyFromId("i-eng:Other:Latency:0")).build().writeDelimitedTo(bytes);
    }
    byte[] all = bytes.toByteArray();
    FileSystem fs = FileSystem.get(new Configuration());
    Path other = new Path(config.rawDir + "/i-eng_00043_raw.bin");
    try (FSDataOutputStream out = fs.create(other)) {
      // The last 100 bytes are held back, so the first cycle sees Other's final record incomplete.
      out.write(all, 0, all.length - 100);
    }
    engine = new MetricsEngine(config);
    engine.doCycleWork(1);
    try (FSDataOutputStream out = fs.append(other)) {
      // Only after the first cycle is the file completed with the missing bytes.
      out.write(all, all.length - 100, 100);
    }
    // ten more minutes of Proc move the cursor past Other's
    writeRawMinutes(config, "i-eng:Proc:Latency:0", start + 600000);
    // Proc now ends at start + 1199000, so the cursor of start + 1079000 closes all of Other's
    // intervals.
    engine.doCycleWork(2);

    Vector<EmrMetricRecord> out10 = engine.getOutputRecords(MetricsUtil.getEmrMetricKeyFromId("i-eng:Other:Latency:10"));
    // Sixty intervals with 10 values each show the cut record was read whole, once, in the second
    // cycle.
    assertEquals(60, countValues(out10));
    for (EmrMetricRecord r : out10) {
      for (EmrMetricAggregatedValue v : r.getValuesExList()) {
        assertEquals(10, v.getCount());
      }
    }
  }
}
