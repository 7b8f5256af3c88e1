/*
 * Tests the metrics saver two ways: by running metrics-server in producer mode as a child process
 * under the enable switch, and by calling MetricsSaver's static methods in this JVM and reading
 * back the raw file it flushes. clearRoot wipes the shared metrics root before each test, so a
 * file from an earlier test cannot satisfy an existence check.
 */
package amazon.emr.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import amazon.emr.MetricProtos.EmrMetricRawValue;
import amazon.emr.MetricProtos.EmrMetricRecord;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** MetricsSaver fed by the producer, and as a library in this JVM. */
public class SaverTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  final MetricsConfig config = new MetricsConfig(true);

  @Before
  public void clearRoot() throws Exception {
    FileSystem.get(new Configuration()).delete(new Path("/mnt/var/lib/hadoop"), true);
  }

  /** Runs metrics-server --producer for a few seconds and stops it; returns its raw file. */
  String produce(String instance) throws Exception {
    Process producer = Command.start(tmp.newFile(), tmp.newFile(), "--producer", instance);
    Thread.sleep(8000);
    producer.destroy();
    // 143 is 128 plus SIGTERM's 15, the exit status of a JVM ended by destroy(); any other value
    // means the producer stopped some other way.
    assertEquals(143, producer.waitFor());
    // The raw file name pads the pid to five digits, so pid 4321 gives i-prod_04321_raw.bin under
    // rawDir.
    return String.format("%s/%s_%05d_raw.bin", config.rawDir, instance, producer.pid());
  }

  @Test
  public void producerWritesRawFileOnlyWhileEnabled() throws Exception {
    Command.run("--disable");
    assertFalse(MetricsUtil.fileExists(produce("i-prod")));

    Command.run("--enable");
    Command read = Command.run("--read", produce("i-prod"));
    // the saver turns a record of many values into one-second aggregates
    assertTrue(read.out, read.out.contains(" i-prod:MetricsServer:SampleTestA:0 ct:"));
    assertTrue(read.out, read.out.contains(" i-prod:MetricsServer:SampleTestB:0 ct:"));
    assertTrue(read.out, read.out.contains(" er:"));
    assertTrue(read.out, read.out.contains("\nTotal duration:"));
  }

  @Test
  public void libraryCallsLandInTheRawFile() throws Exception {
    MetricsUtil.ensureDir(config.rootDir);
    // The enable file is set to 1 before initialize, so the saver it starts records values.
    MetricsUtil.writeStringToFile("1", config.enableMetricsFile);
    MetricsSaver.initialize(new MetricsConfig(true, "i-lib"));
    MetricsSaver.addValue("Lib", 5);
    MetricsSaver.addValue("Lib", 7, "ctx");
    MetricsSaver.addError("Lib", "Oops");
    MetricsSaver.addValueWithError("Lib", 9, "Bad");
    MetricsSaver.addValueWithError("Lib", 11, new IllegalStateException());
    MetricsSaver.addValue("a:b", 1);
    // flush(true) forces the buffered values into the raw file now instead of waiting on the
    // saver's schedule.
    MetricsSaver.singleton().flush(true);
    // the saver's own schedule would go on writing into the other tests' metrics root
    MetricsConfig.disableMetricSaver = true;

    Map<String, EmrMetricRecord> records = new HashMap<String, EmrMetricRecord>();
    String file = String.format("%s/i-lib_%05d_raw.bin", config.rawDir, ProcessHandle.current().pid());
    for (EmrMetricRecord r : MetricRecordReader.readMetricsFile(file)) {
      assertEquals("i-lib", r.getKey().getInstanceId());
      assertEquals(0, r.getKey().getInterval());
      // Records are keyed by their key alone, after each is checked for instance i-lib and
      // interval 0.
      records.put(r.getKey().getKey(), r);
    }
    EmrMetricRecord lib = records.get("Lib");
    // The five Lib values keep the order of the calls: 5, then 7 with context, then the Oops error
    // with no value, then 9 with Bad, then 11 whose error is the exception's class as
    // Class.toString gives it.
    assertEquals(5, lib.getValuesCount());
    EmrMetricRawValue withContext = lib.getValues(1);
    assertEquals(7, withContext.getValue());
    assertEquals("ctx", withContext.getContext());
    assertFalse(lib.getValues(2).hasValue());
    assertEquals("Oops", lib.getValues(2).getError());
    assertEquals("Bad", lib.getValues(3).getError());
    assertEquals("class java.lang.IllegalStateException", lib.getValues(4).getError());
    // The key a:b is stored as a_b; ids such as i-eng:Proc:Latency:10 use the colon between their
    // parts.
    assertEquals(1, records.get("a_b").getValues(0).getValue());
  }
}
