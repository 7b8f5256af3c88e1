/*
 * Reads length-delimited EmrMetricRecord protobufs one after another from a local or HDFS file,
 * optionally limited to a byte range [begin, end) given directly or by a FileChunk. The
 * constructors only record the path and range, and pick the backend from the path's file type. The
 * stream is opened lazily on the first read(), which routes to readHDFS or readLocal and counts
 * each non-null record. readAll drains read() until it returns null. The static readMetricsFile
 * helpers build a reader, drain it and close it in a finally block, while callers of the instance
 * API must call close() themselves.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos.EmrMetricRecord;
import amazon.emr.MetricProtos.FileChunk;
import amazon.emr.metrics.MetricsReader.PositionInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricRecordReader {
    
    static final Logger logger = LoggerFactory.getLogger(MetricRecordReader.class);
    
    String filePath;
    /**
     * An offset of 0 means no limit: begin 0 starts at the head of the file and end 0 reads until
     * end of file, as the one-argument constructor does.
     */
    long beginOffset;
    long endOffset;
    /**
     * Chosen once from the path, so every read on this reader uses the same backend.
     */
    boolean hdfs;
    FSDataInputStream hdfsInput = null;
    FileInputStream fileInput = null;
    PositionInputStream positionInput = null;
    int numRecordsRead = 0;

    public MetricRecordReader(String filePath) {
        this(filePath, 0, 0);
    }

    public MetricRecordReader(FileChunk metricsFileChunk) {
        this(metricsFileChunk.getFilePath(), metricsFileChunk.getBegin(), metricsFileChunk.getEnd());
    }

    public MetricRecordReader(String filePath, long begin, long end) {
        this.filePath = filePath;
        this.beginOffset = begin;
        this.endOffset = end;
        this.hdfs = MetricsUtil.getFileType(filePath) == FileType.HDFS;
    }

    // Read a metric record from the file, starting from begin offset
    // If reached end, return null
    public EmrMetricRecord read() throws IOException {
        // A null result marks the end of the range or of the file and is not counted.
        EmrMetricRecord record = hdfs ? readHDFS() : readLocal();
        if (record != null) {
            numRecordsRead += 1;
        }
        return record;
    }

    // Read the whole chunk
    public Vector<EmrMetricRecord> readAll() throws IOException {
        EmrMetricRecord record;
        Vector<EmrMetricRecord> records = new Vector<EmrMetricRecord>();
        // Stops at the first null from read(); an IOException from a partial record propagates and
        // the records gathered so far are lost to the caller.
        while ((record = read()) != null) {
            records.add(record);
        }
        return records;
    }
    
    // Returns number of records read so far
    public int getNumRecordsRead() {
        return numRecordsRead;
    }

    /**
     * Closes whichever streams were opened; called before any read() it does nothing, since all
     * three are still null.
     */
    public void close() throws IOException {
        if (hdfsInput != null) {
            hdfsInput.close();
        }
        if (positionInput != null) {
            positionInput.close();
        }
        if (fileInput != null) {
            fileInput.close();
        }
    }

    // Read a record from hdfs, and lazy open the file
    EmrMetricRecord readHDFS() throws IOException {
        if (hdfsInput == null) {
            Configuration conf = new Configuration();            
            hdfsInput = FileSystem.get(conf).open(new Path(filePath));
            // Seeking happens only on the first call, when the stream is opened; later calls
            // continue from where the previous record ended.
            if (beginOffset > 0) {
                hdfsInput.seek(beginOffset);
            }
        }
        // The bound is checked against where the next record starts, so a record that begins
        // before endOffset is read whole even if it runs past it; with begin 100 and end 250, a
        // record starting at 240 is returned, and the next call, at 260, returns null.
        if (endOffset > 0 && hdfsInput.getPos() >= endOffset) {
            return null;
        }
        // parseDelimitedFrom reads a varint length prefix and then that many bytes, returning null
        // when the stream is already at end of file.
        return EmrMetricRecord.parseDelimitedFrom(hdfsInput);
    }

    // Read a record from the local file, lazy open the file
    EmrMetricRecord readLocal() throws IOException {
        if (positionInput == null) {
            fileInput = new FileInputStream(filePath);
            positionInput = new PositionInputStream(fileInput);
            if (beginOffset > 0) {
                positionInput.skip(beginOffset);
            }
        }
        // Same start-of-record bound as readHDFS, using the position the wrapper reports.
        if (endOffset > 0 && positionInput.getPosition() >= endOffset) {
            return null;
        }
        return EmrMetricRecord.parseDelimitedFrom(positionInput);
    }

    public static Vector<EmrMetricRecord> readMetricsFile(FileChunk fileChunk) throws IOException {
        return readMetricsFile(fileChunk.getFilePath(), fileChunk.getBegin(), fileChunk.getEnd());
    }

    public static Vector<EmrMetricRecord> readMetricsFile(String filePath) throws IOException {
        return readMetricsFile(filePath, 0, 0);
    }

    public static Vector<EmrMetricRecord> readMetricsFile(String filePath, long begin, long end) throws IOException {
        MetricRecordReader reader = null;
        try {
            reader = new MetricRecordReader(filePath, begin, end);
            Vector<EmrMetricRecord> records = reader.readAll();
            logger.info(String.format("Read %4d records from %s [%d,%d)", records.size(), filePath, begin, end));
            return records;            
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }    
}
