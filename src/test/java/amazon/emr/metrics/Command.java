package amazon.emr.metrics;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the metrics-server command as the launcher does: MetricsServer's main in a JVM of its own,
 * with the tests' classpath and the settings that point it at the stand-ins.
 */
class Command {
  final int exitCode;
  final String out;
  final String err;

  private Command(int exitCode, String out, String err) {
    this.exitCode = exitCode;
    this.out = out;
    this.err = err;
  }

  static Command run(String... args) throws Exception {
    return runWithInput("", args);
  }

  /** Runs to the end with input on stdin, for at most five minutes. */
  static Command runWithInput(String input, String... args) throws Exception {
    File out = File.createTempFile("metrics-server", ".out");
    File err = File.createTempFile("metrics-server", ".err");
    Process process = start(out, err, args);
    try (OutputStream stdin = process.getOutputStream()) {
      stdin.write(input.getBytes(StandardCharsets.UTF_8));
    }
    if (!process.waitFor(5, TimeUnit.MINUTES)) {
      process.destroyForcibly();
      throw new AssertionError("metrics-server " + String.join(" ", args) + " did not end");
    }
    Command result = new Command(process.exitValue(), read(out), read(err));
    out.delete();
    err.delete();
    return result;
  }

  /** Starts the command with its output going to the two files. */
  static Process start(File out, File err, String... args) throws Exception {
    List<String> command = new ArrayList<String>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"),
        "-Demr.metrics.metadataUrl=" + System.getProperty("emr.metrics.metadataUrl"),
        "-Demr.metrics.s3Endpoint=" + System.getProperty("emr.metrics.s3Endpoint"),
        "amazon.emr.metrics.MetricsServer"));
    command.addAll(Arrays.asList(args));
    return new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
  }

  static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }
}
