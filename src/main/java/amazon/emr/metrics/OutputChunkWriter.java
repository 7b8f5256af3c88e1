/*
 * Appends batches of metric records to numbered files "output_NNN.bin" in one directory and
 * records each batch's byte range and time span as a FileChunk in a separate history file. The
 * constructor creates the directory and picks up at the highest existing index. write measures the
 * output file's length before and after appendAndFlush to get the half-open range [begin, end),
 * and moves to the next index once the current file has reached 128 MB.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos.EmrMetricRecord;
import amazon.emr.MetricProtos.FileChunk;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OutputChunkWriter {
  final static Logger logger = LoggerFactory.getLogger(OutputChunkWriter.class); 
  /**
   * 134217728 bytes; the check runs before a batch is written, so a file can go over it by up to
   * one batch.
   */
  final static long FileSizeLimit = 128 * 1024 * 1024;
  String dir;
  final String prefix = "output_";
  int fileIndex;
  String outputFile;
  String chunkHistoryFile;
  FileType type;
  RecordWriter<FileChunk> chunkHistoryWriter;
  RecordWriter<EmrMetricRecord> recordWriter;
  
  public OutputChunkWriter(String dir, String chunkHistoryFile) throws Exception {
    this.dir = dir;
    type = MetricsUtil.getFileType(dir);
    MetricsUtil.ensureDir(dir);

    this.chunkHistoryFile = chunkHistoryFile;
    chunkHistoryWriter = new RecordWriter<FileChunk>(chunkHistoryFile);
    
    // Restarting reuses the highest existing index and appends to that file; with no output files
    // it starts at 0.
    fileIndex = getCurrentFileIndex();
    outputFile = getOutputFile(fileIndex);
    recordWriter = new RecordWriter<EmrMetricRecord>(outputFile);

  }
  
  FileChunk write(Vector<EmrMetricRecord> records) throws Exception {
    // An empty batch writes nothing and logs no chunk.
    if(records.size() == 0)
      return null;
    
    long begin = MetricsUtil.getFileLength(outputFile);
    // For example, if output_002.bin already holds 130 MB, the index becomes 3 and begin is the
    // current length of output_003.bin, which is 0 if that file does not exist.
    if(begin >= FileSizeLimit) {
      logger.info("{} size {} exceeds limit", outputFile, begin);
      ++fileIndex;
      outputFile = getOutputFile(fileIndex);
      begin = MetricsUtil.getFileLength(outputFile);
      recordWriter = new RecordWriter<EmrMetricRecord>(outputFile);
    }
    logger.info("Commit {} output records to {}" ,records.size(), outputFile);
    recordWriter.appendAndFlush(records);
    FileChunk.Builder builder = FileChunk.newBuilder();
    builder.setFilePath(outputFile);
    builder.setBegin(begin);
    // end is read after the flush, so the chunk covers exactly the bytes this batch added.
    builder.setEnd(MetricsUtil.getFileLength(outputFile));
    builder.setTime(System.currentTimeMillis());
    builder.setMaxTime(getMaxTimeStamp(records));
    builder.setMinTime(getMinTimeStamp(records));
    FileChunk chunk = builder.build();
    // The history entry is written only after the records are flushed.
    chunkHistoryWriter.appendAndFlush(chunk);
    return chunk;
  }

  String getOutputFile(int i) {
    // %03d pads to three digits: 7 gives output_007.bin, while 1000 gives output_1000.bin, which
    // still matches the pattern in getFileIndex.
    return new File(dir, String.format("%s%03d.bin", prefix, i)).getPath();
  }

  int getFileIndex(String name) {
    name = new File(name).getName();
    if (name.matches(prefix + "[0-9]+\\.bin")) {
      int dotPos = name.indexOf('.');
      String numStr = name.substring(prefix.length(), dotPos);
      return Integer.parseInt(numStr);
    }
    // Names that do not match give -1, which the Math.max in getCurrentFileIndex ignores.
    return -1;
  }
  
  int getCurrentFileIndex() throws IOException {
    int fileIndex = 0;    
    if (MetricsUtil.getFileType(dir) == FileType.HDFS) {
      FileSystem fs = FileSystem.get(new Configuration());
      Path outputPath = new Path(dir);
      FileStatus[] files = fs.listStatus(outputPath);
      for (int i = 0; i < files.length; i++) {
        fileIndex = Math.max(fileIndex, getFileIndex(MetricsUtil.getPathName(files[i])));    
      }
    } else {
      File dirFile = new File(dir);
      File[] files = dirFile.listFiles();
      for(int i = 0; i< files.length;i++) {
        fileIndex = Math.max(fileIndex, getFileIndex(files[i].getPath()));
      }
    }
    return fileIndex;
  }

  static long getMinTimeStamp(Vector<EmrMetricRecord> records) {
    // Zero serves as the not-yet-set marker; for records whose minimum times are 500 and 300, the
    // result is 300.
    long minTime = 0;
    for (EmrMetricRecord record : records) {
      long time = MetricsUtil.getMinTimeStamp(record);
      if (minTime == 0 || minTime > time) {
        minTime = time;
      }
    }
    return minTime;
  }

  static long getMaxTimeStamp(Vector<EmrMetricRecord> records) {
    // Same scheme for the latest time: records ending at 900 and 1200 give 1200, and an empty
    // batch gives 0.
    long maxTime = 0;
    for (EmrMetricRecord record : records) {
      long time = MetricsUtil.getMaxTimeStamp(record);
      if (maxTime == 0 || maxTime < time) {
        maxTime = time;
      }
    }
    return maxTime;
  }



}
