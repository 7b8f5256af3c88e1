/*
 * Parses the command line and runs one of several metrics tools: reading or listing metric files,
 * enabling, disabling or resetting metrics, running a sample producer, or starting the HTTP
 * metrics server. main builds a MetricsServerArgs, configures log4j, builds a MetricsConfig and
 * then runs only the first set flag in its if-else chain. The static flags on MetricsConfig, such
 * as disableMetricSaver, traceids and disableEngineCycle, are shared with the rest of the program
 * and must be set before MetricsSaver.initialize or runForever reads them. The server path checks
 * the port, takes a pid file lock, prepares directories and then blocks in runForever.
 */
package amazon.emr.metrics;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

import org.apache.log4j.PropertyConfigurator;
import org.eclipse.jetty.server.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.smartcliparser.CommandLineProgram;
import org.smartcliparser.Flag;

/**
 * The class used as entry point of the standalone metrics server
 *
 */
class MetricsServer {
  static final Logger logger = LoggerFactory.getLogger(MetricsServer.class);

  /**
   * The same fixed port is probed by checkPortAvailability and then bound by Jetty, so both steps
   * must use this one value.
   */
  static final int serverPort = 8157;

  /**
   * Blocks the calling thread until Jetty stops. A busy port throws from the probe before any
   * engine exists. Any failure after the engine is built shuts the engine down and exits with
   * status 1, so this method never throws past that point.
   */
  public static void runForever(MetricsConfig config) throws Exception {
    logger.info("Check whether metrics server port {} is available", serverPort);
    // Fails fast with an IOException when the port is already bound, rather than letting Jetty
    // fail after the engine has started.
    checkPortAvailability(serverPort);


    MetricsEngine engine = new MetricsEngine(config);

    String serverAddress = MetricsUtil.getHostName() + ":" + serverPort;

    logger.info("starting MetricsServer {}", serverAddress);
    try {
      Server server = new Server(serverPort);
      server.setHandler(new WebServerHandler(engine));
      server.start();
      logger.info("Started metrics server {}", serverAddress);
      // join returns only when the server stops, which is what makes runForever block.
      server.join();
      logger.info("Exit metrics server {}", serverAddress);
    } catch (Exception e) {
      logger.error("Metrics server {} failed {}", serverAddress, e);
      engine.shutdown();
      System.exit(1);
    }
  }

  /**
   * Always ends the JVM with status 0, so a call to it never returns to the caller.
   */
  public static void usageAndExit() {
    System.out.println("Amazon EMR Metric Utility Usage Examples:");
    System.out.println("  1. metrics-server --ls");
    System.out.println("     List all metric files recursively under the metrics root dir");
    System.out.println("  2. metrics-server --read hdfs:/mnt/var/lib/hadoop/metrics/raw/i-e987e18c_13462_raw.bin");
    System.out.println("     Read specified metric file (raw, chunk_history, engine_state etc)");
    System.out.println("  3. metrics-server --read hdfs:/mnt/var/lib/hadoop/metrics/agg/output_005.bin \\");
    System.out.println("     --filter pseudo-2:MetricsServer:HeapMemoryUsage:10");
    System.out.println("     Read specified metric file with the specific filter");

    System.out.println("  4. metrics-server --enable");
    System.out.println("     Enable metrics within the cluster.");
    System.out.println("  5. metrics-server --disable");
    System.out.println("     Disable metrics within the cluster.");

    System.out.println("");
    System.exit(0);
  }

  /**
   * Holds one Flag per option. The empty run() means this class only parses arguments, and main
   * dispatches by checking isSet and reading each flag's args list.
   */
  static class MetricsServerArgs extends CommandLineProgram {

    /**
     * Flag for starting metrics server in a foreground.
     */
    public Flag server;

    /**
     * Flag for read a file and print all metrics in that file
     */
    public Flag read;
    /**
     * List all metrics files under this folder in recursive way
     */
    public Flag ls;
    /**
     * the pid file for metrics-server process.
     */
    public Flag pidfile;
    /**
     * Filter for selecting metrics when reading a file.
     */
    public Flag filter;
    /**
     * Run the MetricsSampleProducer, optionally with a role.
     */
    public Flag producer;
    public Flag resetreset;
    public Flag enable;
    public Flag disable;
    /**
     * Disable the engine cycle.
     */
    public Flag readonly;
    /**
     * Do not initialize the raw metrics saver.
     */
    public Flag nosaver;
    public Flag s3test;
    /**
     * pass trace ids
     *
     */
    public Flag traceid;
    /**
     * run ad hoc test from code
     */
    public Flag test;


    public MetricsServerArgs(String[] argv) {
      super(argv);
    }

    @Override
    public void initialize() {
      // The two numbers are the minimum and maximum argument counts. For example, read takes 1 to
      // 100 file names, ls takes 0 to 100 directories, pidfile takes exactly one, and server takes
      // none.
      server = newFlag("server", 0, 0);
      read = newFlag("read", 1, 100);
      ls = newFlag("ls", 0, 100);
      pidfile = newFlag("pidfile", 1, 1);
      filter = newFlag("filter", 0, 1);
      producer = newFlag("producer", 0, 1);

      resetreset = newFlag("resetreset", 0, 0);
      enable = newFlag("enable", 0, 0);
      disable = newFlag("disable", 0, 0);

      readonly = newFlag("readonly", 0, 0);
      nosaver = newFlag("nosaver", 0, 0);
      s3test = newFlag("s3test", 0, 0);
      traceid = newFlag("traceid", 1, 100);
      test = newFlag("test", 0, 1);

      registerFlag(server);
      registerFlag(read);
      registerFlag(ls);
      registerFlag(pidfile);
      registerFlag(filter);
      registerFlag(producer);

      registerFlag(resetreset);
      registerFlag(enable);
      registerFlag(disable);

      registerFlag(readonly);
      registerFlag(nosaver);
      registerFlag(s3test);
      registerFlag(traceid);
      registerFlag(test);
    }

    @Override
    public void run() {

    }

    private Flag newFlag(String name, int minArgs, int maxArgs) {
      return new Flag(new String[]{name}, false, minArgs, maxArgs);
    }
  }

  /**
   * Check if metric server port is already bind on the current instance.
   * Only return if it is not bound. Otherwise, throw exception.
   */
  private static void checkPortAvailability(int port) throws IOException {
    // If the constructor throws, serverSocket stays null and the exception propagates. If it
    // succeeds, the socket is closed at once so that Jetty can bind the same port right after.
    ServerSocket serverSocket = null;
    try {
      serverSocket = new ServerSocket(port);
    } finally {
      if (serverSocket != null) {
        serverSocket.close();
      }
    }
  }

  /**
   * Accepts the bare or single-dash form. For example, {"-ls"} matches "ls" but {"--ls"} does not,
   * and an empty array throws ArrayIndexOutOfBoundsException.
   */
  static boolean isCommand(String[] words, String cmd) {
    return words[0].equals(cmd) || words[0].equals("-" + cmd);
  }

  private static void configLog4j() throws IOException {
    // When the log4j config file is missing, it is first extracted from the jar, so the second
    // check below sees the extracted file.
    if (!MetricsUtil.fileExists(MetricsConfig.configFile)) {
      System.out.format("Extract %s\n", MetricsConfig.configFile);
      MetricsUtil.ensureDir(MetricsConfig.configRoot);
      MetricsUtil.extractMetricsJarFile("emr-metrics.config",
          MetricsConfig.configRoot);
    }
    if (MetricsUtil.fileExists(MetricsConfig.configFile)) {
      PropertyConfigurator.configure(MetricsConfig.configFile);
      logger.info("Configured log4j with {}", MetricsConfig.configFile);
    } else {
      logger.info("Use default log4j configuration due to missing {}",
          MetricsConfig.configFile);
    }
  }

  /**
   * Idempotent: it creates the enable marker only when it is absent and forces the run file's
   * content to exactly "1". The file is re-read after writing, so the printed value is what is
   * actually stored.
   */
  static void enableMetrics(MetricsConfig config) throws IOException {
    if (!MetricsUtil.fileExists(config.enableMetricsFile)) {
      System.out.format("Create %s\n", config.enableMetricsFile);
      MetricsUtil.ensureDir(config.rootDir);
      MetricsUtil.writeStringToFile("1", config.enableMetricsFile);
    } else {
      System.out.format("Detected %s\n", config.enableMetricsFile);
    }
    if (!MetricsUtil.fileExists("/mnt/var/lib/metrics-server/run-metrics-server")) {
      System.out.format("Create %s with content 1\n",
          "/mnt/var/lib/metrics-server/run-metrics-server");
      MetricsUtil.ensureDir("/mnt/var/lib/metrics-server");
      MetricsUtil.writeStringToFile("1", "/mnt/var/lib/metrics-server/run-metrics-server");
    } else {
      String content = MetricsUtil.readFileAsString(
          "/mnt/var/lib/metrics-server/run-metrics-server");
      // Only an exact match counts; any other content, including "0", is overwritten with "1".
      if (!content.equals("1")) {
        MetricsUtil.writeStringToFile("1", "/mnt/var/lib/metrics-server/run-metrics-server");
        content = MetricsUtil.readFileAsString(
            "/mnt/var/lib/metrics-server/run-metrics-server");
      }
      System.out.format("Ensured %s content is %s\n",
          "/mnt/var/lib/metrics-server/run-metrics-server", content);
    }
  }

  /**
   * Deletes the enable marker and flips the run file to "0" only if it reads exactly "1". Other
   * content is left unchanged and just reported, and a missing run file is not created.
   */
  static void disableMetrics(MetricsConfig config) throws IOException {
    if (MetricsUtil.fileExists(config.enableMetricsFile)) {
      boolean deleted = MetricsUtil.deleteFile(config.enableMetricsFile);
      System.out.format("Delete %s %s\n", config.enableMetricsFile,
          deleted ? "success" : "failed");
    } else {
      System.out.format("Not found %s\n", config.enableMetricsFile);
    }
    if (MetricsUtil.fileExists("/mnt/var/lib/metrics-server/run-metrics-server")) {
      String content = MetricsUtil.readFileAsString(
          "/mnt/var/lib/metrics-server/run-metrics-server");
      if (content.equals("1")) {
        MetricsUtil.writeStringToFile("0", "/mnt/var/lib/metrics-server/run-metrics-server");
        content = MetricsUtil.readFileAsString(
            "/mnt/var/lib/metrics-server/run-metrics-server");
      }
      System.out.format("Ensured %s content is %s\n",
          "/mnt/var/lib/metrics-server/run-metrics-server", content);
    } else {
      System.out.format("Not found %s\n", "/mnt/var/lib/metrics-server/run-metrics-server");
    }
  }

  public static final boolean consoleReadYesNo(String prompt) throws IOException {
    System.out.print(prompt);
    char ch = (char)System.in.read(); //Be ware that this expect user type {enter}
    return ch == 'Y' || ch == 'y';
  }

  private static void adhocTest() {
    boolean ret = MetricsUtil.emrClusterStarted();
    logger.info("instance controller {}", ret ? "started" : "NOT started");

    boolean mapR = MetricsUtil.emrClusterMapR();
    logger.info("emr cluster is {}MapR", mapR ? "" : "NOT ");
  }

  /**
   * With no arguments this prints usage and exits before any parsing or config work. log4j is
   * configured before MetricsConfig is built, so config construction logs with the loaded
   * settings.
   */
  public static void main(String[] argv) throws Exception {
    if (argv.length == 0) {
      MetricsServer.usageAndExit();
    }

    MetricsServer.MetricsServerArgs args = new MetricsServer.MetricsServerArgs(argv);
    MetricsServer.configLog4j();

    // When the host name contains this marker, the config is built with false instead of true.
    boolean desktop = MetricsUtil.getHostName().contains("desktop.corp.example");

    MetricsConfig config = new MetricsConfig(!desktop);
    // The saver stays disabled by default; only the producer and server branches turn it back on.
    MetricsConfig.disableMetricSaver = true;

    if (args.read.isSet()) {
      // Only the first filter argument is used. filter is null when the flag is absent or given
      // with no value, and that single filter applies to every file read.
      String filter = args.filter.isSet() && args.filter.args.size() > 0 ? args.filter.args.get(0) : null;

      for (String fileName : args.read.args) {
        MetricsReader.readMetricsFile(fileName, filter);
      }
    } else if (args.ls.isSet()) {
      if (args.ls.args.size() == 0) {
        MetricsReader.showDirFileRecursive(config.rootDir);
      } else {
        for (String dirName : args.ls.args) {
          // Directories with the s3: prefix are listed by ChunkUtil; any other name is treated as
          // a local or HDFS path.
          if (dirName.startsWith("s3:")) {
            ChunkUtil.showS3Recursive(dirName);
          } else {
            MetricsReader.showDirFileRecursive(dirName);
          }
        }
      }
    } else if (args.producer.isSet()) {
      MetricsConfig.disableMetricSaver = false;

      if (args.producer.args.size() > 0) {
        String role = args.producer.args.get(0);
        // Replaces the default config with one that carries the role, so MetricsSaver.initialize
        // below sees that role.
        config = new MetricsConfig(!desktop, role);
      }


      MetricsSaver.initialize(config);
      new MetricsSampleProducer();

      // Keeps the main thread parked indefinitely, so this branch never falls through to the rest
      // of main.
      Thread.sleep(Long.MAX_VALUE);
    } else if (args.resetreset.isSet()) {
      if (consoleReadYesNo("Reset metrics data [Y or N]?:")) {
        // Captured before the backup so that metrics are enabled again only if the marker existed
        // before the reset.
        boolean enableMetricsFileExist = MetricsUtil.fileExists(config.enableMetricsFile);
        MetricsUtil.backupDirAndRecreate(config.rootDir);
        if (enableMetricsFileExist) {
          enableMetrics(config);
        }
      }
    } else if (args.enable.isSet()) {
      enableMetrics(config);
    } else if (args.disable.isSet()) {
      disableMetrics(config);
    } else if (args.server.isSet()) {
      MetricsConfig.disableMetricSaver = false;

      if (args.traceid.isSet()) {
        // Must be set before runForever builds the engine.
        MetricsConfig.traceids = args.traceid.args;
      }

      logger.info("Try to start metrics-server");

      // The server branch proceeds only when this instance id matches the master id, ignoring
      // case; otherwise the process exits with status 0.
      if (!config.instanceId.equalsIgnoreCase(config
          .masterInstanceId)) {
        logger.error("Metrics server MUST run on master instance {}",
            config.masterInstanceId);
        Thread.sleep(1000);
        System.exit(0);
      }

      // pidfile is optional, so PidFileLock may receive null here.
      String pidFile = args.pidfile.isSet() ? args.pidfile.args.get(0) : null;
      PidFileLock pidLock = new PidFileLock(pidFile);

      MetricsUtil.ensureDir(config.rootDir);
      MetricsUtil.ensureDir(config.rawDir);

      // MetricsSaver.initialize is skipped when nosaver is set, even though disableMetricSaver was
      // just cleared.
      if (!args.nosaver.isSet()) {
        MetricsSaver.initialize(config);
      }

      if (args.readonly.isSet()) {
        // Must be set before runForever creates the MetricsEngine.
        MetricsConfig.disableEngineCycle = true;
      }

      MetricsServer.runForever(config);
      // Reached only when runForever returns normally. The System.exit in its failure path, or an
      // exception from the port probe, skips this release.
      pidLock.release();
    } else if (args.s3test.isSet()) {
      // Runs the chunk stream test with the default config; no directories are prepared first.
      TestS3ChunkStream stream = new TestS3ChunkStream();
      stream.run(config);
    } else if (args.test.isSet()) {
      adhocTest();
    } else {
      MetricsServer.usageAndExit();
    }
  }
}
