/*
 * Buffers metric samples in memory, one protobuf record builder per name, and periodically appends
 * them as length-delimited records to a per-process raw file on local disk or HDFS. The static add
 * methods lazily create the single instance, which also registers a JVM shutdown hook. Each add
 * appends a timestamped raw value while holding the instance's lock. A one-thread daemon scheduler
 * runs flush every saverPeriodSec and a JVM statistics producer after 45 s. flush swaps the buffer
 * out under the same lock, aggregates each record and writes with retries; shutdown runs a final
 * single-attempt flush.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos.EmrMetricKey;
import amazon.emr.MetricProtos.EmrMetricRawValue;
import amazon.emr.MetricProtos.EmrMetricRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsSaver implements Runnable {
  final static Logger logger = LoggerFactory.getLogger(MetricsSaver.class);

  private MetricsConfig config;
  private String metricFile;

  private HashMap<String, EmrMetricRecord.Builder> records;

  private FileOutputStream fileOutput;
  private FSDataOutputStream hdfsOutput;

  private static MetricsSaver instance = null;
  private final ScheduledExecutorService scheduler =
      Executors.newScheduledThreadPool(1, new DaemonThreadFactory());
  private SystemMetricProducer systemProducer;
  private boolean needEnsureDir;
  private String processName;
  /**
   * Static, so setting it to false (MapR, or no enable file at flush) makes every addInternal
   * return at once.
   */
  private static boolean metricsEnabledInCluster = true;
  private Boolean shutdownComplete;
  private boolean emrClusterStarted = false;
  private boolean emrClusterMapR = false;

  public static void initialize(MetricsConfig config) throws Exception {
    ensureSingleton(config);
  }

  public static void initialize() throws Exception {
    ensureSingleton(null);
  }

  public static MetricsSaver singleton() throws Exception {
    ensureSingleton(null);
    return instance;
  }

  public static void addValue(String name, long value) {
    addInternal(name, value, null, null);
  }

  public static void addValue(String name, long value, String context) {
    addInternal(name, value, null, context);
  }

  public static void addError(String name, String error) {
    addInternal(name, null, error, null);
  }

  public static void addError(String name, String error, String context) {
    addInternal(name, null, error, context);
  }

  public static void addValueWithError(String name, long value, String error) {
    addInternal(name, value, error, null);
  }

  public static void addValueWithError(String name, long value, Exception e) {
    addInternal(name, value, e.getClass().toString(), null);
  }

  public static void addValueWithError(String name, long value, String error, String context) {
    addInternal(name, value, error, context);
  }

  protected MetricsSaver(MetricsConfig config) throws Exception {
    this.config = config;
    fileOutput = null;
    hdfsOutput = null;

    // %5s pads the pid to five characters with spaces, and every space in the name then becomes
    // '0'; instance "i-1" with pid "42" gives "i-1_00042_raw.bin".
    String filename = String.format("%s_%5s_raw.bin", config.instanceId, MetricsUtil.getPid())
        .replace(' ', '0');
    this.metricFile = new File(config.rawDir, filename).getPath();
    records = new HashMap<>();
    systemProducer = new SystemMetricProducer();

    // The first flush runs one full period after construction; system metrics start after 45 s and
    // then repeat every systemMetricsPublishPeriodSec.
    scheduler.scheduleAtFixedRate(this, config.saverPeriodSec, config.saverPeriodSec, TimeUnit.SECONDS);
    scheduler.scheduleAtFixedRate(systemProducer, 45, config.systemMetricsPublishPeriodSec, TimeUnit.SECONDS);

    this.needEnsureDir = true;
    this.metricsEnabledInCluster = true;
    this.shutdownComplete = false;

    this.processName = MetricsUtil.getProcessMainClassName(true);
    if (this.processName == null) this.processName = MetricsUtil.getPid();
    logger.info("MetricsSaver {} {}", this.processName, config.toString());

    if (config.hdfs) {
      emrClusterMapR = MetricsUtil.emrClusterMapR();
      if (emrClusterMapR) {
        // flush also returns early for HDFS on MapR, so nothing re-enables metrics in this case.
        metricsEnabledInCluster = false;
        logger.info("Disable MetricsSaver due to MapR cluster");
      }
    }
  }

  /**
   * Exceptions are caught here because a scheduleAtFixedRate task that throws is not run again.
   */
  public void run() {
    try {
      this.flush(true);
    } catch (Exception e) {
      logger.info(e.getMessage());
    }
  }

  private static void addInternal(String name, Long value, String error, String context) {
    // Returning here, before ensureSingleton, means a disabled saver never creates the instance or
    // its scheduler.
    if (MetricsConfig.disableMetricSaver || !metricsEnabledInCluster) return;

    try {
      name = name.replace(':', '_');
      error = truncateError(error, 64);

      ensureSingleton(null);
      // flush swaps the map under synchronized(this) on this same object, so an add never lands in
      // a map that is being written out.
      synchronized (instance) {
        EmrMetricRecord.Builder record = instance.getMetricRecord(name);
        instance.addRecordValue(record, value, error, context);
      }
    } catch (Exception e) {
      logger.info("add metric {}", e);
    }
  }

  /**
   * Cuts an over-long error at a space in its first half and marks the cut. With len 64 and a
   * 100-char error: take 64 chars, search back from index 32 for a space; a space at 20 yields the
   * first 20 chars plus " ...". With no space after index 0, the plain 64-char cut is returned.
   */
  private static String truncateError(String error, int len) {
    if (error == null) return error;
    if (error.length() > len) {
      String s = error.substring(0, len);
      int i = s.lastIndexOf(' ', len >> 1);
      if (i > 0) s = s.substring(0, i) + " ...";
      return s;
    }
    return error;
  }

  /**
   * Callers must hold the instance lock, since records is a plain HashMap. A new name gets a key
   * carrying instance id, process name and interval 0, and is stored for reuse.
   */
  protected EmrMetricRecord.Builder getMetricRecord(String name) {
    EmrMetricRecord.Builder record = null;

    record = records.get(name);
    if (record != null) return record;

    record = EmrMetricRecord.newBuilder();

    EmrMetricKey.Builder key = EmrMetricKey.newBuilder();
    key.setInstanceId(this.config.instanceId);
    key.setProcess(this.processName);
    key.setKey(name);
    key.setInterval(0);

    record.setKey(key);
    records.put(name, record);
    return record;
  }

  protected void addMetricValue(EmrMetricRecord.Builder record, long value) throws Exception {
    EmrMetricRawValue.Builder mval = EmrMetricRawValue.newBuilder();

    mval.setTime(System.currentTimeMillis());
    mval.setValue(value);
    record.addValues(mval);
  }

  /**
   * Only non-null arguments are set, so an error-only sample carries no value field.
   */
  protected void addRecordValue(
      EmrMetricRecord.Builder record, Long value, String error, String context) throws Exception {
    EmrMetricRawValue.Builder mval = EmrMetricRawValue.newBuilder();

    mval.setTime(System.currentTimeMillis());

    if (value != null) {
      mval.setValue(value);
    }

    if (error != null) {
      mval.setError(error);
    }

    if (context != null) {
      mval.setContext(context);
    }

    record.addValues(mval);
  }

  protected void flush(boolean handleError) throws Exception {
    if (MetricsConfig.disableMetricSaver) return;

    if (config.hdfs && emrClusterMapR) return;

    // With HDFS output, wait until the EMR cluster has started before flushing
    if (!emrClusterStarted && config.hdfs) {
      // Until the cluster is seen as started, flush returns before swapping, so records keep
      // accumulating in memory. After that the check is not repeated.
      if (!MetricsUtil.emrClusterStarted()) {
        if (this.records.size() > 0) {
          logger.info("Wait for instance controller started to flush {} records", this.records.size());
        }
        return;
      }
      emrClusterStarted = true;
    }

    // The enable file is checked on every flush and can switch the static flag on or off.
    boolean metricsEnabled = MetricsUtil.fileExists(config.enableMetricsFile);
    if (metricsEnabled != metricsEnabledInCluster) {
      metricsEnabledInCluster = metricsEnabled;
      logger.info("EMR metrics is {}abled", metricsEnabled ? "en" : "dis");
    }

    HashMap<String, EmrMetricRecord.Builder> toSave;
    synchronized (this) {
      toSave = records;
      records = new HashMap<>();
    }

    // The swap has already happened, so when metrics are disabled the buffered records are dropped
    // rather than kept.
    if (!metricsEnabled) return;
    if (toSave.isEmpty()) return;

    Vector<EmrMetricRecord> recordsToSave = new Vector<EmrMetricRecord>();
    for (EmrMetricRecord.Builder r : toSave.values()) {
      recordsToSave.add(r.build());
    }

    // Six attempts, attempt i sleeping sleeps[i] ms first, up to 31 s in total. Each record is
    // removed only after it is written, so a retry resumes with the records still unwritten. With
    // handleError false, the first failure ends the loop.
    int[] sleeps = {0, 1000, 2000, 4000, 8000, 16000};
    for (int i = 0; i < sleeps.length; i++) {
      try {
        if (needEnsureDir) {
          MetricsUtil.ensureDir(config.rootDir);
          MetricsUtil.ensureDir(config.rawDir);
          needEnsureDir = false;
        }

        if (sleeps[i] != 0) Thread.sleep(sleeps[i]);
        openOutputStream(false);

        int oriSize = recordsToSave.size();
        int rawCount = 0;
        while (recordsToSave.size() > 0) {
          EmrMetricRecord record = recordsToSave.firstElement();
          record = IntervalAggregator.aggregateRawValues(record, 50);
          record.writeDelimitedTo(config.hdfs ? hdfsOutput : fileOutput);
          // rawCount sums the value and valueEx entries of the aggregated record, so it can differ
          // from the number of samples added.
          rawCount += record.getValuesCount() + record.getValuesExCount();
          recordsToSave.remove(0);
        }
        logger.info(
            String.format("Saved %d:%d records to %s", oriSize, rawCount, this.metricFile));
        break;
      } catch (Exception e) {
        logger.error("Failed SaveRecords {} {}", this.metricFile, e.getMessage());
        if (!handleError) break;
      } finally {
        // The stream is closed after every attempt, so each flush or retry reopens the file for
        // appending.
        closeOutputStream();
      }
    }

    // Whatever the attempts could not write is discarded, not put back into the buffer.
    if (recordsToSave.size() != 0) {
      logger.info("Discard {} records", recordsToSave.size());
    }
  }

  /**
   * Only the first caller's config takes effect; a later initialize(config) finds instance set and
   * ignores its argument. A null config becomes new MetricsConfig(true).
   */
  private static void ensureSingleton(MetricsConfig config) throws Exception {
    if (instance == null) {
      synchronized (MetricsSaver.class) {
        if (instance == null) {
          if (config == null) config = new MetricsConfig(true);
          instance = new MetricsSaver(config);
          Runtime.getRuntime()
              .addShutdownHook(
                  new Thread() {
                    public void run() {
                      shutdown();
                    }
                  });
        }
      }
    }
  }

  /**
   * The shutdownComplete flag makes the final flush happen once; a second call only logs.
   * flush(false) makes a single write attempt with no retry sleeps.
   */
  protected void performShutdown() {
    logger.info("Inside MetricsSaver Shutdown Hook");
    try {
      synchronized (shutdownComplete) {
        if (!shutdownComplete) {
          instance.flush(false);
          shutdownComplete = true;
        } else {
          logger.info("Shutdown already completed");
        }
      }
    } catch (Exception e) {
      logger.info("Error while flushing", e);
    }
  }

  public static void shutdown() {
    if (instance != null) {
      instance.performShutdown();
    }
  }

  /**
   * An already-open stream is reused. On HDFS the file is appended to if it exists and created
   * otherwise; locally it is opened in append mode.
   */
  private void openOutputStream(boolean force) throws Exception {
    if (force) closeOutputStream();

    if (config.hdfs) {
      if (hdfsOutput != null) return;
      FileSystem fs = FileSystem.get(new Configuration());
      Path path = new Path(this.metricFile);
      hdfsOutput = fs.exists(path) ? fs.append(path) : fs.create(path);
    } else {
      if (fileOutput != null) return;
      fileOutput = new FileOutputStream(this.metricFile, true);
    }
  }

  private void closeOutputStream() throws Exception {
    if (config.hdfs) {
      if (hdfsOutput != null) hdfsOutput.close();
      hdfsOutput = null;
    } else {
      if (fileOutput != null) fileOutput.close();
      fileOutput = null;
    }
  }

  /**
   * Feeds JVM thread, heap and garbage-collection figures through the static addValue path, so
   * they are buffered and flushed like any other metric.
   */
  static class SystemMetricProducer implements Runnable {
    private MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
    private List<GarbageCollectorMXBean> gcBeans =
        ManagementFactory.getGarbageCollectorMXBeans();
    private ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

    public void run() {
      MetricsSaver.addValue("DaemonThreadCount", threadBean.getDaemonThreadCount());
      MetricsSaver.addValue("ThreadCount", threadBean.getThreadCount());

      MemoryUsage heap = memoryBean.getHeapMemoryUsage();
      MetricsSaver.addValue("HeapMemoryUsage", heap.getUsed());
      MetricsSaver.addValue("HeapMemoryMax", heap.getMax());
      MetricsSaver.addValue("HeapMemoryCommitted", heap.getCommitted());

      long gcCount = 0;
      long gcTime = 0;

      for (final GarbageCollectorMXBean gcBean : gcBeans) {
        long time = gcBean.getCollectionTime();
        long count = gcBean.getCollectionCount();
        // The JMX collector beans report -1 when a figure is undefined, so negative values are
        // left out of the sums.
        if (time >= 0) gcTime += time;
        if (count >= 0) gcCount += count;
      }

      MetricsSaver.addValue("GCTime", gcTime);
      MetricsSaver.addValue("GCCount", gcCount);
    }
  }

  /**
   * Daemon threads keep the scheduler from holding the JVM open at exit; the shutdown hook does
   * the last flush instead.
   */
  static class DaemonThreadFactory implements ThreadFactory {
    public Thread newThread(Runnable r) {
      Thread t = new Thread(r);
      t.setDaemon(true);
      return t;
    }
  }

  /**
   * Measures milliseconds from construction or reset() to stop(), or to the current time while
   * running. elapsedSeconds truncates, so 2999 ms gives 2.
   */
  public static class StopWatch {
    long start;
    long stop;
    boolean stopped;

    public StopWatch() {
      reset();
    }

    public void reset() {
      start = System.currentTimeMillis();
      stopped = false;
      stop = 0;
    }

    public void stop() {
      stopped = true;
      stop = System.currentTimeMillis();
    }

    public long elapsedTime() {
      return stopped ? stop - start : (System.currentTimeMillis() - start);
    }

    public long elapsedSeconds() {
      return elapsedTime() / 1000;
    }
  }
}
