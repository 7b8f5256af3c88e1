/*
 * Takes an exclusive lock on a PID file named on the command line and writes the current process
 * id into it, so another process trying the same file cannot lock it. The lock and the open file
 * are kept in fields and held until release is called. If locking fails, the constructor releases
 * whatever it opened and throws.
 */
package amazon.emr.metrics;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// helper class to lock a static PID file for processes
public class PidFileLock {
  final static Logger logger = LoggerFactory.getLogger(PidFileLock.class);

  private File file;
  private RandomAccessFile raf;
  private FileLock lock;

  public PidFileLock(String[] args) throws Exception {
    // getPIDFileFromArg returns null when neither flag is present, which makes the constructor a
    // no-op.
    this(getPIDFileFromArg(args));
  }

  public PidFileLock(String pidFileName) throws Exception {
    if (pidFileName == null) {
      logger.info("no pid file to lock");
      // With no file, both fields stay null and release does nothing.
      return;
    }
    long retryTime = 1000;

    for (int retry = 1; retry <= 1 ; retry++) {
      try {
        if (retry > 1) {
          Thread.sleep(retryTime);
          retryTime = retryTime * 2;
        }

        file = new File(pidFileName);
        /*
         * "rws" writes content and metadata to the device synchronously
         */
        raf = new RandomAccessFile(file, "rws");
        // tryLock returns null at once when another process holds the lock instead of blocking; a
        // lock already held in this JVM throws OverlappingFileLockException, which the catch below
        // handles.
        lock = raf.getChannel().tryLock();
        
        if (lock == null) {
          logger.error("Failed to lock PID file {} retry={}", pidFileName,retry);
        } else {
          logger.info("Locked pid file {}", pidFileName);
          // got lock
          String pid = MetricsUtil.getPid();
          // The pid is written at offset 0 followed by a NUL byte; the file is not truncated, so
          // any longer old content after the NUL stays.
          raf.writeBytes(pid);
          raf.write(0);

          logger.info("Wrote {} to PID file {}", pid, pidFileName);

          // The file and lock stay open on success, because closing the file would drop the lock.
          return;
        }
      } catch (Exception e) {
        logger.error("Failed to lock PID file {} retry={}", pidFileName, retry);
      }
    }

    // Closes whatever was opened before throwing, so a failed attempt keeps no lock.
    release();
    throw new RuntimeException("Could not lock PID file");
  }

  public void release() throws IOException {
    if (lock != null) {
      lock.release();
    }
    if (raf != null) {
      raf.close();
    }
  }

  public static String getPIDFileFromArg(String[] args) throws Exception {
    String pidFileName = null;
    for (int i = 0; i < args.length; i++) {
      // For ["--pidfile", "/run/x.pid"] the result is "/run/x.pid"; the flag as the last argument,
      // or followed by a value starting with "-", throws; only the first occurrence is used.
      if (args[i].equals("--pidfile") || args[i].equals("-pidfile")) {
        if (i < args.length - 1) {
          if (args[i + 1].startsWith("-"))
            throw new Exception("Invalid PID file");
          pidFileName = args[i + 1];
        } else {
          throw new Exception("Missing PID file");
        }
        break;
      }
    }
    return pidFileName;
  }

}
