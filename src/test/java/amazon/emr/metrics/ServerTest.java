/*
 * Runs one metrics-server for the whole class, in server mode with no saver and holding a pid
 * file, over ten minutes of raw records for i-eng:Proc:Latency written to HDFS first. Its pages
 * are then checked over HTTP on port 8157. startServer waits until the first engine cycle has made
 * 10-second aggregates, so each test can read the index page, the /raw tables, the /chart data and
 * the pid file at once. stopServer ends the process after all tests.
 */
package amazon.emr.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The web pages and the pid file lock: metrics-server --server --nosaver --pidfile F over raw records on HDFS. */
public class ServerTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  static Process server;
  static File pidFile;
  static File err;

  @BeforeClass
  public static void startServer() throws Exception {
    MetricsConfig config = new MetricsConfig(true);
    EngineCycleTest.writeRawMinutes(config, "i-eng:Proc:Latency:0", EngineCycleTest.clearRootAndUploads(config));
    pidFile = new File(tmp.getRoot(), "metrics-server.pid");
    err = tmp.newFile("server.err");
    server = Command.start(tmp.newFile("server.out"), err, "--server", "--nosaver", "--pidfile", pidFile.getPath());
    // the first engine cycle runs at the start; /raw fails until it has made output
    for (int i = 0; i < 120 && !get("/raw?id=i-eng:Proc:Latency:10&t=avg").contains("Total duration"); i++) {
      // The loop polls up to 120 times, half a second apart, about a minute. If the server dies in
      // the meantime, the test fails at once with its stderr as the message.
      assertTrue(Command.read(err), server.isAlive());
      Thread.sleep(500);
    }
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.destroy();
    // Waiting for the exit keeps the port and the pid-file lock from outliving the class.
    server.waitFor();
  }

  /** The body of a GET on port 8157, or "" when it fails. */
  static String get(String path) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8157" + path).openConnection();
    c.setRequestProperty("X-DataSource-Auth", "a");
    // getInputStream throws for a refused connection or an error status, and the catch turns that
    // into an empty body; the startup loop relies on this to keep polling.
    try (InputStream in = c.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (Exception e) {
      return "";
    }
  }

  @Test
  public void pageListsInstancesProcessesKeysAndLinks() throws Exception {
    String page = get("/?id=i-eng:Proc:Latency:10&t=avg");
    assertTrue(page, page.contains("<input type=checkbox name=\"instance\" value=\"i-eng\" checked>i-eng<br>"));
    assertTrue(page, page.contains("value=\"global\" >global<br>"));
    assertTrue(page, page.contains("<input type=radio name=\"process\" value=\"Proc\" checked>Proc<br>"));
    assertTrue(page, page.contains("      Latency<br>"));
    // The page links other statistics for the same id, here the 300-second t90 view, with &
    // escaped for HTML.
    assertTrue(page, page.contains("<a href=\"index?id=i-eng:Proc:Latency:300&amp;t=t90\">t90</a>"));
    assertTrue(page, page.contains("wrap.setDataSourceUrl('chart?id=i-eng:Proc:Latency:10&t=avg');"));
    assertTrue(page, page.contains("function onSubmit()"));
    assertTrue(page, page.contains("src=\"raw?id=i-eng:Proc:Latency:10&amp;t=avg\"></iframe>"));
  }

  @Test
  public void rawTablesSingleAndMultiple() throws Exception {
    String single = get("/raw?id=i-eng:Proc:Latency:60&t=sum");
    // The 60-second rows give ct 420 and sum 12390, so avg is 12390 / 420 = 29.5, and each full
    // row sums 60 x 29.5 = 1770.
    assertTrue(single, single.contains("Total duration:420000 avg:0000000029.5 ct:420 t90:0000000029.0 sum:0000012390.0 er:42"));
    assertTrue(single, single.contains("     60 0000001770.0 i-eng:Proc:Latency:60\n"));

    // the input that the 10-second aggregates were made of stays in view, all ten minutes of it
    String input = get("/raw?id=i-eng:Proc:Latency:0&t=avg");
    assertTrue(input, input.contains("Total duration:599000 avg:0000000029.5 ct:600 "));

    String multiple = get("/raw?id=i-eng:Proc:Latency:60&t=avg&id1=global");
    assertTrue(multiple, multiple.contains("       i-eng      global\n"));
    // With id1=global the table gets one column per id, and here both average 29.5.
    assertTrue(multiple, multiple.contains(" 0000000029.5 0000000029.5 \n"));
  }

  @Test
  public void chartDataSingleMultipleAndErrorMap() throws Exception {
    String single = get("/chart?id=i-eng:Proc:Latency:300&t=ct");
    assertTrue(single, single.contains("\"status\":\"ok\""));
    assertTrue(single, single.contains("\"label\":\"i-eng:Proc:Latency:300\""));
    // At 300 seconds a count of 300 means one input per second.
    assertTrue(single, single.contains("{\"v\":300.0}"));

    String multiple = get("/chart?id=i-eng:All:Latency:300&t=ct&id1=global");
    assertTrue(multiple, multiple.contains("\"label\":\"global\""));
    assertTrue(multiple, multiple.contains("{\"v\":300.0},{\"v\":300.0}"));

    String errors = get("/chart?id=i-eng:Proc:Latency:60&t=em");
    assertTrue(errors, errors.contains("\"label\":\"Timeout\""));
    assertTrue(errors, errors.contains("\"label\":\"Others\""));
    // t=em charts errors by kind, with a Timeout series and an Others series, here 6 and 0 in one
    // row.
    assertTrue(errors, errors.contains("{\"v\":6.0},{\"v\":0.0}"));
  }

  @Test
  public void secondLockOnThePidFileFails() throws Exception {
    String pid = new String(Files.readAllBytes(pidFile.toPath()), StandardCharsets.US_ASCII);
    // The pid file holds the server's pid followed by one NUL character.
    assertEquals(server.pid() + "\0", pid);
    // A second server given the same pid file must fail to lock it and exit non-zero while the
    // first one still runs.
    Command second = Command.run("--server", "--pidfile", pidFile.getPath());
    assertNotEquals(0, second.exitCode);
    assertTrue(second.err, second.err.contains("Could not lock PID file"));
  }

  @Test
  public void noSaverStartsNoMetricsSaver() throws Exception {
    // With --nosaver, stderr read whole has no INFO MetricsSaver line.
    assertFalse(Command.read(err).contains("INFO MetricsSaver"));
  }
}
