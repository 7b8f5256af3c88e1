/*
 * Runs the server's host commands in separate JVMs through Command and checks their effects on
 * HDFS, the local run file and S3. Each test starts from an empty HDFS metrics root. The last test
 * calls ChunkUtil.upload directly for two buckets: one upload lands under the key prefix of the
 * instance controller's policy, and the other lands at the exact key.
 */
package amazon.emr.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import amazon.emr.MetricProtos.EmrMetricRecord;

import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * --enable/--disable, --ls, --read of an hdfs: file, --resetreset, --test and ChunkUtil.upload's
 * form POST against the stand-ins, with the metrics root on HDFS as on a cluster node.
 */
public class HostCommandsTest {
  /**
   * --enable writes 1 to this local file and --disable writes 0.
   */
  static final String runFile = "/mnt/var/lib/metrics-server/run-metrics-server";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  final MetricsConfig config = new MetricsConfig(true);
  FileSystem fs;

  /** Starts each test with no metrics root on HDFS, nor backups of it. */
  @Before
  public void clearRoot() throws Exception {
    // Deleting /mnt/var/lib/hadoop also removes the dated backups that --resetreset makes beside
    // the root.
    fs = FileSystem.get(new Configuration());
    fs.delete(new Path("/mnt/var/lib/hadoop"), true);
  }

  @Test
  public void enableThenDisable() throws Exception {
    assertEquals(0, Command.run("--enable").exitCode);
    assertTrue(MetricsUtil.fileExists(config.enableMetricsFile));
    assertEquals("1", MetricsUtil.readFileAsString(runFile));

    assertEquals(0, Command.run("--disable").exitCode);
    assertFalse(MetricsUtil.fileExists(config.enableMetricsFile));
    assertEquals("0", MetricsUtil.readFileAsString(runFile));
  }

  @Test
  public void listRootHdfsLocalAndS3() throws Exception {
    Command.run("--enable");
    MetricsUtil.ensureDir(config.rawDir);
    MetricsUtil.writeStringToFile("abc", config.rawDir + "/i-x_00001_raw.bin");
    File local = tmp.newFile("local.bin");
    AmazonS3Client s3 = ChunkUtil.createS3Client();
    s3.putObject("example-metrics-bucket", "metrics/j-test/raw/chunk_1.bin", "12345");

    // Without arguments, --ls lists the metrics root, each line holding a size right-aligned in
    // nine columns and then the path.
    assertTrue(Command.run("--ls").out.contains("        1 hdfs:/mnt/var/lib/hadoop/metrics/enable_metrics.txt\n"));
    // One call lists an HDFS directory, a local directory and an S3 prefix. The local file is
    // empty, so its size prints as 0.
    Command c = Command.run("--ls", "hdfs:/mnt/var/lib/hadoop/metrics/raw", tmp.getRoot().getPath(),
        "s3://example-metrics-bucket/metrics/j-test");
    assertEquals("        3 hdfs:/mnt/var/lib/hadoop/metrics/raw/i-x_00001_raw.bin\n"
        + "        0 " + local.getPath() + "\n"
        + "        5 s3://example-metrics-bucket/metrics/j-test/raw/chunk_1.bin\n", c.out);
  }

  @Test
  public void readHdfsFile() throws Exception {
    String file = config.rawDir + "/i-x_00001_raw.bin";
    MetricsUtil.ensureDir(config.rawDir);
    new RecordWriter<EmrMetricRecord>(file).appendAndFlush(ReadCommandTest.record("i-x:Proc:Latency:0",
        ReadCommandTest.raw(ReadCommandTest.t0, 42L, null)));
    Command c = Command.run("--read", file);
    // The line holds the time, the stream, the value, and the time since the previous value, which
    // is 0 for the first.
    assertTrue(c.out, c.out.contains(ReadCommandTest.t0 + " i-x:Proc:Latency:0 v:42 0\n"));
  }

  @Test
  public void resetAnsweredYesThenNo() throws Exception {
    Command.run("--enable");
    MetricsUtil.writeStringToFile("old", config.rootDir + "/old.txt");
    // The backup directory is the metrics root's path with today's month and day appended.
    String backup = "/mnt/var/lib/hadoop/metrics" + new SimpleDateFormat("MMdd").format(new Date());

    // Answering Y moves the root's contents into the backup and leaves metrics enabled.
    assertEquals(0, Command.runWithInput("Y\n", "--resetreset").exitCode);
    assertTrue(fs.exists(new Path(backup + "/old.txt")));
    assertFalse(MetricsUtil.fileExists(config.rootDir + "/old.txt"));
    assertTrue(MetricsUtil.fileExists(config.enableMetricsFile));

    assertEquals(0, Command.runWithInput("N\n", "--resetreset").exitCode);
    // Answering N creates no further backup; the test checks that no directory named like the
    // backup with A appended appears.
    assertFalse(fs.exists(new Path(backup + "A")));
    assertTrue(MetricsUtil.fileExists(config.enableMetricsFile));
  }

  @Test
  public void adhocTestAsksTheInstanceController() throws Exception {
    // --test reports on stderr.
    Command c = Command.run("--test");
    assertTrue(c.err, c.err.contains("instance controller started"));
    assertTrue(c.err, c.err.contains("emr cluster is NOT MapR"));
  }

  @Test
  public void uploadWithPolicyAndWithPutObject() throws Exception {
    File file = tmp.newFile("upload.txt");
    Files.write(file.toPath(), "uploaded".getBytes(StandardCharsets.UTF_8));
    AmazonS3Client s3 = ChunkUtil.createS3Client();

    // The upload to the first bucket lands under the key prefix that the instance controller's
    // policy returns, not at the bare key.
    assertTrue(ChunkUtil.upload(s3, file.getPath(), "s3://aws157-logs-prod/test/upload.txt"));
    String prefix = new InstanceControllerRpcClient().getPolicy().keyPrefix;
    assertEquals("uploaded", s3.getObjectAsString("aws157-logs-prod", prefix + "test/upload.txt"));

    // The upload to the second bucket lands at the exact key.
    assertTrue(ChunkUtil.upload(s3, file.getPath(), "s3://example-bucket/test/upload.txt"));
    assertEquals("uploaded", s3.getObjectAsString("example-bucket", "test/upload.txt"));
  }
}
