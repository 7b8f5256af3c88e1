/*
 * Static helpers shared by the metrics code: path-based switching between HDFS and the local file
 * system, building and parsing colon-separated stream ids, time spans of metric records, file and
 * directory backup, copying resources out of a jar, and host, process and cluster lookups. Most
 * file helpers call getFileType first; a path starting with "hdfs:/" goes through a FileSystem
 * taken from a new Configuration, and any other path goes through java.io.File. getInstanceId
 * keeps its answer in a static field, so later calls skip the lookup. getStreamId builds a
 * four-field id, and the get...FromId helpers split it back apart by position.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos.EmrMetricKey;
import amazon.emr.MetricProtos.EmrMetricRecord;
import amazon.emr.MetricProtos.FileChunk;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsUtil {
  final static Logger logger = LoggerFactory.getLogger(MetricsUtil.class);

  static FileType getFileType(String path) {
    if (path.startsWith("hdfs:/"))
      return FileType.HDFS;
    return FileType.LOCAL;
  }

  static public String getPid() {
    // The runtime name has the form "pid@host", so "12345@node1" is cut at the '@' and gives
    // "12345".
    String pid = ManagementFactory.getRuntimeMXBean().getName();
    pid = pid.substring(0, pid.indexOf('@'));
    return pid;
  }

  static public String getPathName(FileStatus status) {
    return "hdfs:" + status.getPath().toUri().getPath();
  }

  static public String getTimeStr(long timeMs) {
    // "hh" with "aa" gives a 12-hour clock with an AM/PM marker, in the default time zone; a new
    // formatter is made on each call because SimpleDateFormat is not thread-safe.
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS aa");
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(timeMs);
    return formatter.format(calendar.getTime());
  }

  static public boolean fileExists(String path) throws IOException {
    if (getFileType(path) == FileType.HDFS) {
      FileSystem fs = FileSystem.get(new Configuration());
      return fs.exists(new Path(path));
    }
    return new File(path).exists();
  }

  static public boolean deleteFile(String path) throws IOException {
    if (getFileType(path) == FileType.HDFS) {
      FileSystem fs = FileSystem.get(new Configuration());
      // Passing false makes this a non-recursive delete.
      return fs.delete(new Path(path), false);
    }
    return new File(path).delete();

  }
  
  static public long getAgeMs(long timeMs) {
    // Positive for a time in the past and negative for one in the future.
    return System.currentTimeMillis() - timeMs;
  }

  /**
   * returns instance_id, or fake instance_id of the local node on EC2 or desktop
   */

  static String instanceId = null;

  // the instance-metadata URL; the JVM system property emr.metrics.metadataUrl points it elsewhere
  static final String instanceIdUrl = System.getProperty("emr.metrics.metadataUrl",
      "http://169.254.169.254/latest/meta-data/instance-id");

  /**
   * The cached value is returned first; otherwise a host-derived id is prepared as the fallback,
   * and the metadata service is queried unless the host name marks a desktop.
   */
  static public String getInstanceId() {
    if (instanceId != null) {
      return instanceId;
    }
    String hostName = getHostName();
    // For example "ip-10-0-0-1.ec2.internal" gives the fallback "ip-10-0-0-1".
    String fakeInstanceId = getFakeInstanceIdFromHost(hostName);
    // This local variable hides the static cache, which is only written at the end of the method.
    String instanceId = fakeInstanceId;

    // no need to check EC2, if this is from an desktop
    if (!hostName.contains("desktop.corp.example")) {

      // Hosts in EC2's internal domain get 30 s for both connect and read; any other host gets 2
      // s, which bounds the wait when no metadata service answers.
      int hostTimeoutMs = 2000;
      if (hostName.contains(".ec2.internal")) {
        hostTimeoutMs = 30000;
      }

      HttpClient httpClient = null;
      // The method is created outside the try block so that the finally block can always release
      // its connection.
      GetMethod method = new GetMethod(instanceIdUrl);
      boolean success = false;
      try {
        httpClient = new HttpClient(new SimpleHttpConnectionManager());
        HttpConnectionManagerParams params = httpClient.getHttpConnectionManager()
            .getParams();
        params.setConnectionTimeout(hostTimeoutMs);
        params.setSoTimeout(hostTimeoutMs);
        int statusCode = httpClient.executeMethod(method);
        // Any 2xx status counts as success.
        if (statusCode >= 200 && statusCode <= 299)
        {
          instanceId = method.getResponseBodyAsString();
          // Colons become underscores because this id becomes the first field of a colon-separated
          // stream id, and an extra colon would shift the fields that getProcessFromId and
          // getKeyFromId read.
          instanceId = instanceId.replace(':', '_');
          success = true;
        } else {
          logger.info("error status code {} GET {}", statusCode,
              instanceIdUrl);
        }
      } catch (Exception e) {
        logger.info("GET {} exception {}", instanceIdUrl,
            e);
      } finally {
        method.releaseConnection();
      }
      // A non-2xx status or any exception falls back to the host-derived id.
      if (!success)
        instanceId = fakeInstanceId;
    } else {
      instanceId = fakeInstanceId;
    }
    // The fallback is cached too, so a failed lookup is not retried for the rest of the process.
    MetricsUtil.instanceId = instanceId;
    return instanceId;
  }

  static public String getHostName() {
    try {
      InetAddress addr = InetAddress.getLocalHost();
      return addr.getHostName();
    } catch (UnknownHostException ex) {
      // "unknown" then also becomes the fallback instance id.
      return "unknown";
    }
  }

  static private String getFakeInstanceIdFromHost(String hostName) {
    hostName = hostName.replace(':', '_');
    int dotPos = hostName.indexOf('.');
    // A dot at position 0 does not count, so ".local" is kept whole, while "node1.example" becomes
    // "node1".
    if (dotPos > 0) {
      // remove domain name
      hostName = hostName.substring(0, dotPos);
    }
    return hostName;
  }

  static public String getStr(FileChunk chunk) {
    // The range is half-open, for example "out/output_000.bin [0,512)".
    return String.format("%s [%d,%d)", chunk.getFilePath(), chunk.getBegin(), chunk.getEnd());
  }

  /**
   * The values are taken to be in time order, so the first element is used without a scan; when
   * values is non-empty, valuesEx is ignored.
   */
  static public long getMinTimeStamp(EmrMetricRecord record) {
    if (record.getValuesCount() > 0) {
      return record.getValues(0).getTime();
    }
    if (record.getValuesExCount() > 0) {
      return record.getValuesEx(0).getStart();
    }
    // empty record
    return 0;
  }

  static public long getMaxTimeStamp(EmrMetricRecord record) {
    if (record.getValuesCount() > 0) {
      // The last element is taken as the latest time, with the same preference for values over
      // valuesEx.
      return record.getValues(record.getValuesCount() - 1).getTime();
    }
    // end is exclusive, so stop - 1 is returned as the max time
    if (record.getValuesExCount() > 0) {
      // For example, a last stop of 1000 gives 999.
      return record.getValuesEx(record.getValuesExCount() - 1).getStop() - 1;
    }
    // empty record
    return 0;
  }

  static public long getDuration(EmrMetricRecord record) {
    // The result is 0 for an empty record and for a record with a single value.
    return getMaxTimeStamp(record) - getMinTimeStamp(record);
  }

  static public boolean isEmpty(EmrMetricRecord record) {
    return record.getValuesCount() == 0 && record.getValuesExCount() == 0;
  }

  static public String getStreamId(String instanceid, String process, String key, int interval) {
    // For example ("i-1", "proc", "cpu", 60) gives "i-1:proc:cpu:60".
    return String.format("%s:%s:%s:%d", instanceid, process, key, interval);
  }

  static public String getStreamId(EmrMetricKey key) {
    return String.format("%s:%s:%s:%d", key.getInstanceId(), key.getProcess(), key.getKey(), key.getInterval());
  }

  static public String getInstanceFromId(String streamId) {
    // There is no validation here; a string without enough fields throws
    // ArrayIndexOutOfBoundsException in the index-1 and index-2 versions.
    return streamId.split(":")[0];
  }

  static public String getProcessFromId(String streamId) {
    return streamId.split(":")[1];
  }

  static public String getKeyFromId(String streamId) {
    return streamId.split(":")[2];
  }

  static public boolean isValidId(String streamId) {
    if (streamId == null)
      return false;
    // split drops trailing empty strings, so "a:b:c:" gives three parts and fails the count;
    // "a::c:d" passes the count but fails the empty-part check; "a:b:c:d:e" fails the count.
    String[] parts = streamId.split(":");
    if (parts.length != 4)
      return false;
    for (int i = 0; i < 4; i++) {
      if (parts[i].length() == 0)
        return false;
    }
    return true;
  }

  /**
   * The fourth field goes through Integer.parseInt, which throws NumberFormatException if it is
   * not numeric, and isValidId does not check that.
   */
  static public EmrMetricKey getEmrMetricKeyFromId(String streamId) {
    String[] parts = streamId.split(":");
    EmrMetricKey.Builder builder = EmrMetricKey.newBuilder();
    builder.setInstanceId(parts[0]);
    builder.setProcess(parts[1]);
    builder.setKey(parts[2]);
    builder.setInterval(Integer.parseInt(parts[3]));
    return builder.build();
  }

  static public EmrMetricKey getEmrMetricKey(String instanceid, String process, String key, int interval) {
    EmrMetricKey.Builder builder = EmrMetricKey.newBuilder();
    builder.setInstanceId(instanceid);
    builder.setProcess(process);
    builder.setKey(key);
    builder.setInterval(interval);
    return builder.build();
  }

  /**
   * Renames path to "path.old" if it exists and is at least minFileSize long
   */
  static public boolean backupFileAndRecreate(String path, long minFileSize) throws IOException {
    // Returns false without changing anything when the file is missing or shorter than
    // minFileSize; any earlier ".old" copy is removed first so the rename has a free target, so
    // only one backup generation is kept.
    String backupFileName = path + ".old";
    if (getFileType(path) == FileType.HDFS) {
      FileSystem fs = FileSystem.get(new Configuration());
      Path hpath = new Path(path);
      if (!fs.exists(hpath))
        return false;
      FileStatus status = fs.getFileStatus(hpath);
      if (status.getLen() < minFileSize)
        return false;
      Path backupPath = new Path(backupFileName);
      if (fs.exists(backupPath)) {
        fs.delete(backupPath, false);
      }
      // If the rename fails, false is returned with the original still in place, but any earlier
      // backup is already gone.
      if (!fs.rename(hpath, backupPath))
        return false;
    } else {
      File file = new File(path);

      if (!file.exists())
        return false;
      if (file.length() < minFileSize)
        return false;

      File backupFile = new File(backupFileName);
      if (backupFile.exists()) {
        backupFile.delete();
        backupFile = new File(backupFileName);
      }
      if (!file.renameTo(backupFile))
        return false;
    }
    logger.info("simpleBackupAndReset {} to {}", path, backupFileName);
    return true;
  }

  static public String readFileAsString(String path) throws IOException {
    // Local files only; the buffer is sized from File.length cast to int, and the bytes are
    // decoded with the platform default charset.
    byte[] buffer = new byte[(int) new File(path).length()];
    BufferedInputStream f = null;
    try {
      f = new BufferedInputStream(new FileInputStream(path));
      f.read(buffer);
    } finally {
      if (f != null) {
        try {
          // Exceptions from close are swallowed so they do not hide an exception from the read.
          f.close();
        } catch (IOException ignored) {
        }
      }
    }
    return new String(buffer);
  }

  static public String readInputStreamToString(InputStream is) throws IOException {
    BufferedInputStream bs = new BufferedInputStream(is);
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // Reads one byte at a time until -1; the BufferedInputStream keeps this from being one
    // underlying read per byte. The stream is not closed here, and toString uses the default
    // charset.
    int i = bs.read();
    while (i != -1) {
      output.write((byte) i);
      i = bs.read();
    }
    return output.toString();
  }

  static public void backupDirAndRecreate(String inputDir) throws IOException {
    logger.info("backupDirAndRecreate {}", inputDir);
    // An existing directory is renamed to a dated backup name; ensureDir then makes sure a
    // directory exists at inputDir.
    if (fileExists(inputDir)) {
      String dirname = getBackupDir(inputDir);
      logger.info("renamed {} to {}", inputDir, dirname);
      if (getFileType(inputDir) == FileType.HDFS) {
        FileSystem fs = FileSystem.get(new Configuration());
        fs.rename(new Path(inputDir), new Path(dirname));
      } else {
        new File(inputDir).renameTo(new File(dirname));
      }
    }
    ensureDir(inputDir);
  }

  /**
   * For "/data/in" on March 5 this gives "/data/in0305"; if that exists, the first free name from
   * "/data/in0305A" to "/data/in0305Z" is used; if all 26 exist, "/data/in0305" is returned
   * anyway.
   */
  static private String getBackupDir(String inputDir) throws IOException {
    File dir = new File(inputDir);
    String name = dir.getName();
    Calendar cal = Calendar.getInstance();
    name = String.format("%s%02d%02d", name, cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    String dirname = new File(dir.getParent(), name).getPath();
    if (MetricsUtil.fileExists(dirname)) {
      for (int i = 0; i < 26; i++) {
        String backupDirname = dirname + (char) ('A' + i);
        if (!MetricsUtil.fileExists(backupDirname)) {
          return backupDirname;
        }
      }
    }
    return dirname;

  }

  static public void ensureDir(String inputDir) throws IOException {
    // HDFS directories end up with mode 0777 (octal), whether they are new or already there.
    if (getFileType(inputDir) == FileType.HDFS) {
      FileSystem fs = FileSystem.get(new Configuration());
      Path hpath = new Path(inputDir);
      if (!fs.exists(hpath)) {
        // The mode passed to mkdirs is masked by the configured umask, which is why the permission
        // is set again afterwards.
        boolean success = fs.mkdirs(hpath, new FsPermission((short) 0777));
        // set the permission explicitly as well, after mkdirs
        fs.setPermission(hpath, new FsPermission((short) 0777));
        if (!success)
          logger.info("mkdir {} {}", inputDir, success);
      } else {
        FileStatus status = fs.getFileStatus(hpath);
        FsPermission permission = status.getPermission();
        // Only a mode that differs from 0777 is rewritten and logged.
        if (permission.toShort() != 0777) {
          fs.setPermission(hpath, new FsPermission((short) 0777));
          logger.info("setPermission {}", inputDir);
        }
      }
    } else {
      File dir = new File(inputDir);
      if (!dir.exists()) {
        // The parent is ensured first because mkdir creates only one level; the recursion stops at
        // the first ancestor that exists.
        MetricsUtil.ensureDir(dir.getAbsoluteFile().getParent());
        boolean success = dir.mkdir();
        if (!success)
          logger.info("mkdir {} {}", inputDir, success);
      }
    }
  }

  /**
   * Scans the entries for an exact name match and copies it to outputDir/name, returning false if
   * there is none; a name with a directory part needs that subdirectory to exist already, since
   * writeInputStreamToFile does not create it.
   */
  static public boolean extractMetricsJarFile(String name, String outputDir) throws IOException {
    JarFile jarFile = new JarFile("/home/hadoop/lib/emr-metrics-1.0.jar");
    try {
      Enumeration<JarEntry> entries = jarFile.entries();
      while (entries.hasMoreElements()) {
        JarEntry entry = entries.nextElement();
        if (entry.getName().equals(name)) {
          String destPath = new File(outputDir, name).getPath();

          MetricsUtil.writeInputStreamToFile(jarFile.getInputStream(entry), destPath);
          return true;
        }
      }
      return false;
    } finally {
      // closes the entry streams too
      jarFile.close();
    }
  }

  /**
   * Returns null when no entry has the given name.
   */
  static public String extractMetricsJarFileAsString(String name) throws IOException {
    JarFile jarFile = new JarFile("/home/hadoop/lib/emr-metrics-1.0.jar");
    try {
      Enumeration<JarEntry> entries = jarFile.entries();
      while (entries.hasMoreElements()) {
        JarEntry entry = entries.nextElement();
        if (entry.getName().equals(name)) {
          return MetricsUtil.readInputStreamToString(jarFile.getInputStream(entry));
        }
      }
      return null;
    } finally {
      // closes the entry streams too
      jarFile.close();
    }
  }

  /**
   * Write the content of the InputStream to a file
   *
   * @param fileContent content to be written
   * @param outputPath          path of file
   * @throws java.io.IOException
   */
  static public void writeInputStreamToFile(InputStream fileContent, String outputPath)
      throws IOException {
    // Copies in 1 KB chunks and overwrites any existing local file; the input stream is left open
    // for the caller.
    final int BUFFER_SIZE = 1024;

    File outputFile = null;
    OutputStream outputStream = null;

    try {
      // write the inputStream to a FileOutputStream
      outputFile = new File(outputPath);
      outputStream = new FileOutputStream(outputFile);

      int read = 0;
      byte[] bytes = new byte[BUFFER_SIZE];

      while ((read = fileContent.read(bytes)) != -1) {
        // Only the count returned by read is written, so a short last chunk does not write stale
        // bytes.
        outputStream.write(bytes, 0, read);
      }
      outputStream.flush();
    } finally {
      if (outputStream != null) {
        outputStream.close();
      }
    }
  }

  /**
   * Both branches overwrite: create is given true for overwrite, and FileWriter without append
   * truncates. writeBytes writes one byte per char (its low eight bits), while the local branch
   * encodes with the default charset.
   */
  static public void writeStringToFile(String content, String outputPath) throws IOException {
    if (getFileType(outputPath) == FileType.HDFS) {
      FileSystem fs = FileSystem.get(new Configuration());
      Path output = new Path(outputPath);
      FSDataOutputStream out = fs.create(output, true);
      try {
        out.writeBytes(content);
      } finally {
        out.close();
      }
    } else {
      BufferedWriter out = new BufferedWriter(new FileWriter(outputPath));
      try {
        out.write(content);
      } finally {
        out.close();
      }
    }
  }

  /**
   * The last stack element is the thread's entry frame. The first pass looks for a thread named
   * "main" that entered through a main method; the second accepts any thread that entered through
   * a method named main. Returns null if neither pass finds one.
   */
  static public String getProcessMainClassName(boolean shortName) {
    Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
    for (Thread t : map.keySet()) {
      if ("main".equals(t.getName())) {
        StackTraceElement[] stackTraceElements = map.get(t);
        if (stackTraceElements.length == 0)
          continue;
        StackTraceElement last = stackTraceElements[stackTraceElements.length - 1];
        if ("main".equals(last.getMethodName())) {
          return MetricsUtil.getClassNameHelper(last.getClassName(), shortName);
        }
      }
    }
    for (Thread t : map.keySet()) {
      StackTraceElement[] stackTraceElements = map.get(t);
      // some threads report no stack frames
      if (stackTraceElements.length == 0)
        continue;
      StackTraceElement last = stackTraceElements[stackTraceElements.length - 1];
      if ("main".equals(last.getMethodName())) {
        return MetricsUtil.getClassNameHelper(last.getClassName(), shortName);
      }
    }
    return null;
  }

  /**
   * With shortName, "com.foo.Bar" gives "Bar", and "com.foo.Main" gives "foo" because a class
   * named Main or main is replaced by its package name; a name without dots comes back unchanged.
   */
  static private String getClassNameHelper(String className, boolean shortName) {
    String[] parts = className.split("\\.");
    int partsLen = parts.length;
    if (shortName && partsLen > 1) {
      return (parts[partsLen - 1].equals("Main") || parts[partsLen - 1].equals("main")) ?
          parts[partsLen - 2] : parts[partsLen - 1];
    }
    return className;
  }

  /**
   * A missing file reports 0, the same as an empty one; OutputChunkWriter uses these lengths as
   * chunk offsets.
   */
  static public long getFileLength(String path) throws IOException {
    if (getFileType(path) == FileType.HDFS) {
      FileSystem fs = FileSystem.get(new Configuration());
      Path hpath = new Path(path);
      if (!fs.exists(hpath))
        return 0;
      FileStatus status = fs.getFileStatus(hpath);
      return status.getLen();
    } else {
      File file = new File(path);
      if (file.exists()) {
        return file.length();
      }
    }
    return 0;
  }

  static public String combinePath(String dir, String name) {
    if (dir.startsWith("s3://")) {
      return S3Path.combine(dir, name);
    } else {
      return new File(dir, name).getPath();
    }
  }

  /**
   * Local only; it deletes everything under dir but keeps dir itself. Subdirectories are emptied
   * recursively before they are deleted, and only plain files are logged.
   */
  static public void recursivelyDeleteFolder(String dir) {
    File root = new File(dir);
    if (root.isDirectory()) {
      for (File child : root.listFiles()) {
        if (child.isDirectory()) {
          recursivelyDeleteFolder(child.getPath());
          child.delete();
        } else {
          logger.info("delete {}", child.getPath());
          child.delete();
        }
      }
    }
  }

  static public boolean emrClusterStarted() {
    try {
      InstanceControllerRpcClient.PingResponse ping = new InstanceControllerRpcClient().ping();
      logger.info("instance controller state {}", ping.localStartupState);
      // True only when the reported startup state is exactly "completed"; any exception, including
      // a null state, gives false.
      return ping.localStartupState.equals("completed");
    } catch (Exception e) {
      logger.info("Could NOT ping instance controller");
      return false;
    }
  }
  
  /**
   * True if any supported product name has the prefix tested below; the loop keeps going after a
   * match so every product is logged, and any exception gives false.
   */
  static public boolean emrClusterMapR() {
    try {
      InstanceControllerRpcClient.SupportedProducts products = new InstanceControllerRpcClient()
          .getSupportedProducts();
      boolean isMapR = false;
      for (String product : products.supportedProducts) {
        logger.info("supported product {}", product);
        if (product.startsWith("mapr-")) {
          isMapR = true;
        }
      }
      return isMapR;
    } catch (Exception e) {
      logger.info("getSupportedProducts {}", e);
      return false;
    }
  }  
}
