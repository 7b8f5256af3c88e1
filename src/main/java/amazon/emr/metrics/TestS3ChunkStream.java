/*
 * A writer thread appends batches of numbered metric records to local scratch files, wraps each
 * appended byte range in a chunk, and writes the chunk lists to an S3 directory. A reader thread
 * polls that directory at the same time, reads each chunk's records back and asserts that the
 * values arrive as consecutive indexes. The two threads share recordIndex (bumped by the writer),
 * verifiedIndex (bumped by the reader) and exception (set by either on failure). run starts both
 * threads, waits for the writer, flags the reader to stop, then checks that no exception occurred
 * and that every written record was verified.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import junit.framework.Assert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TestS3ChunkStream {
  final static Logger logger = LoggerFactory.getLogger(TestS3ChunkStream.class);
  
  int recordIndex = 0;
  int verifiedIndex = 0;
  Random random = new Random();
  int numTestFiles = 10;
  final String s3Dir = "s3://example-bucket/testS3Chunk";
  final String scratchDir = "/tmp/scratch";
  Vector<String> testFiles;
  final boolean verbose = false;
  Exception exception = null;
  
  /**
   * Leftover files from earlier runs are deleted here, so the first chunk on each file begins at
   * offset zero.
   */
  public TestS3ChunkStream() throws IOException {
    recordIndex = 0;
    testFiles = new Vector<String>();

    for (int i = 0; i < numTestFiles; i++) {
      final String file = MetricsUtil.combinePath(scratchDir, "test_" + i + ".bin"); 
      testFiles.add(file);
      MetricsUtil.deleteFile(file);
    }
    MetricsUtil.ensureDir(scratchDir);
  }
  
  /**
   * Each record holds exactly one raw value, equal to index, which is the shape the reader asserts
   * on.
   */
  MetricProtos.EmrMetricRecord getIndexedRecord(int index) {
    MetricProtos.EmrMetricRecord.Builder builder = MetricProtos.EmrMetricRecord.newBuilder();
    MetricProtos.EmrMetricKey.Builder keyBuilder = MetricProtos.EmrMetricKey.newBuilder();
    keyBuilder.setInstanceId("TestInstance");
    keyBuilder.setProcess("TestProcess");
    keyBuilder.setKey("TestKey");
    keyBuilder.setInterval(0);
    MetricProtos.EmrMetricRawValue.Builder valueBuilder = MetricProtos.EmrMetricRawValue.newBuilder();
    valueBuilder.setTime(System.currentTimeMillis());
    valueBuilder.setValue(index);
    builder.setKey(keyBuilder.build());
    builder.addValues(valueBuilder.build());
    return builder.build();
  }
  
  /**
   * The chunk reads the file length before and after the append, so begin and end bracket exactly
   * the bytes written by this call. Min and max time bracket that write.
   */
  MetricProtos.FileChunk getTestChunk() throws IOException {
    final String file = testFiles.get(random.nextInt(numTestFiles));
    MetricProtos.FileChunk.Builder chunkBuilder = MetricProtos.FileChunk.newBuilder();
    chunkBuilder.setFilePath(file);
    chunkBuilder.setBegin(MetricsUtil.getFileLength(file));
    chunkBuilder.setMinTime(System.currentTimeMillis());
    
    // write random number of records. The valueBuilder.setValue is a incremental number for later verification.
    int numRecords = 0;
    // Zero is redrawn, so each chunk carries between 1 and 8095 records.
    while (numRecords == 0)
      numRecords = random.nextInt(8096);

    // append random EmrMetricRecord messages to file
    Vector<MetricProtos.EmrMetricRecord> records = new Vector<MetricProtos.EmrMetricRecord>();      
    for (int r = 0; r < numRecords; r++) {
      records.add(getIndexedRecord(recordIndex++));
    }
    new RecordWriter<MetricProtos.EmrMetricRecord>(file).appendAndFlush(records);
    
    chunkBuilder.setEnd(MetricsUtil.getFileLength(file));
    chunkBuilder.setMaxTime(System.currentTimeMillis());
    chunkBuilder.setTime(System.currentTimeMillis());

    return chunkBuilder.build();
  }
  
  Vector<MetricProtos.FileChunk> getTestChunks() throws IOException {
    int numChunks = 0;
    // Zero is redrawn, so each batch has 1 to 9 chunks.
    while (numChunks == 0)
      numChunks = random.nextInt(10);

    Vector<MetricProtos.FileChunk> chunks = new Vector<MetricProtos.FileChunk>();
    for (int i = 0; i < numChunks; i++) {
      chunks.add(getTestChunk());
    }
    return chunks;
  }
  
  class Writer extends Thread {
    static final int WriterCycles = 40;
    
    public void run() {
      logger.info("Writer started");
      
      try {
        S3ChunkOutputStream out = new S3ChunkOutputStream(s3Dir);
        out.delete();
        
        ChunkUtil.showS3Recursive(s3Dir);

        int cycle = 0;
        // The pre-increment compared with < runs cycles 1 through 39, so there are 39 writes.
        while (++cycle < WriterCycles) {
          logger.info("Writer cycle {} recordIndex:{}", cycle, recordIndex);
          out.write(getTestChunks());
          
          Thread.sleep(2000);
        }
      } catch (Exception e) {
        logger.info("Writer exception {}", e.getMessage());
        exception = e;
      }
    }

    public synchronized void waitComplete() throws InterruptedException {
      join();
      logger.info("Writer completed");
    }
  }
  
  class Reader extends Thread {
    boolean stop = false;
    
    public void run() {
      logger.info("Reader started");
      
      try {
        S3ChunkInputStream in = new S3ChunkInputStream(s3Dir);
        while (true) {
          // stop is captured before the read. When it is already true, the writer has finished, so
          // this read sees all of its output and the loop can exit after it. Checking stop after
          // the read could skip the last batch.
          boolean stopNow = stop;
          
          logger.info("Reader verified:{}/{}", verifiedIndex, recordIndex);
          
          // verify the message one by one, and verify the value.
          Vector<MetricProtos.FileChunk> chunks = in.read();
          for (MetricProtos.FileChunk chunk : chunks) {
            Vector<MetricProtos.EmrMetricRecord> records = MetricRecordReader.readMetricsFile(chunk);

            for (MetricProtos.EmrMetricRecord message : records) {
              Assert.assertEquals(1, message.getValuesCount());
              MetricProtos.EmrMetricRawValue value = message.getValues(0);
              int index = (int)value.getValue();
              // Indexes must continue across chunks and files, so a dropped, repeated or reordered
              // chunk fails here.
              Assert.assertEquals(verifiedIndex++, index);
            }
          }
          
          if (stopNow)
            break;
          
          Thread.sleep(random.nextInt(3000));
        }
      } catch (Exception e) {
        logger.info("Reader exception {}", e.getMessage());
        // The exception is kept so that run can assert on it after both threads are joined.
        exception = e;
      }
    }

    public synchronized void waitComplete() throws InterruptedException {
      join();
      logger.info("Reader completed");
    }
  }
  
  void run(MetricsConfig conf) throws Exception {
    // Clearing the S3 directory first keeps the reader from seeing chunks left over from a
    // previous run.
    S3ChunkOutputStream.delete(s3Dir);
    MetricsSaver.StopWatch watch = new MetricsSaver.StopWatch();
           
    Writer writer = new Writer();
    Reader reader = new Reader();
    writer.start();
    reader.start();
    writer.waitComplete();
    // stop is set only after the writer is joined, so the reader's final pass starts after every
    // chunk has been written.
    reader.stop = true;
    reader.waitComplete();
    
    Assert.assertEquals(null, exception);
    // Equal counts mean that each written record was read exactly once.
    Assert.assertEquals(verifiedIndex, recordIndex);
    logger.info("TestS3ChunkStream finished in {} seconds", watch.elapsedSeconds());
  }
}
