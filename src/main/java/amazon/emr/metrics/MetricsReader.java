/*
 * Reads length-delimited protobuf records (metric records, chunk index entries, engine states and
 * S3 upload states) from HDFS or the local file system, choosing the branch from
 * MetricsUtil.getFileType of the path. The chunk and index readers start at a byte offset and
 * parse records until the stream position reaches an end offset or the stream runs out. On local
 * files a PositionInputStream counts the bytes actually consumed, so that position can be compared
 * with the offsets. readMetricsFile picks a record type from substrings of the file name and
 * prints the records to standard output. Each printed line ends with the time elapsed since the
 * previously printed entry. showDirFileRecursive lists file sizes and paths under a directory.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos;

import com.ibm.icu.text.DecimalFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and displays metrics files and chunk index files, on the local file system or on HDFS.
 * Given a directory it can show its files, and for a file with a filter it can show the records stored.
 */
public class MetricsReader {
    static final Logger logger = LoggerFactory.getLogger(MetricsReader.class);

    /**
     * Read a set of EmrMetricRecord at a file chunk.
     *
     * @param chunk, the given file chunk.
     */
    public static Vector<MetricProtos.EmrMetricRecord> readFileChunk(MetricProtos.FileChunk chunk) throws Exception {
        // Both private readers return a vector or throw, so output is non-null by the time the log
        // line below calls size().
        Vector<MetricProtos.EmrMetricRecord> output = null;
        FileType fileType = MetricsUtil.getFileType(chunk.getFilePath());
        if (fileType == FileType.HDFS) {
            output = readFileChunkHDFS(chunk);
        } else {
            output = readFileChunkLocal(chunk);
        }
        // The logged range is half-open: the begin offset is included and the end offset is
        // excluded.
        logger.info(String.format("Read %4d records from %s [%d,%d)", output.size(), chunk.getFilePath(), chunk.getBegin(), chunk.getEnd()));
        return output;
    }

    private static Vector<MetricProtos.EmrMetricRecord> readFileChunkHDFS(MetricProtos.FileChunk chunk) throws Exception {
        FSDataInputStream s = null;
        try {
            Configuration conf = new Configuration();
            FileSystem fs = FileSystem.get(conf);
            Path p = new Path(chunk.getFilePath());
            s = fs.open(p);
            // Reading starts exactly at the chunk's begin offset, because each delimited record is
            // parsed from the current stream position.
            s.seek(chunk.getBegin());

            // read records.
            Vector<MetricProtos.EmrMetricRecord> v = new Vector<MetricProtos.EmrMetricRecord>();
            // The position is checked only before each record, so a record that starts before the
            // end offset is read whole even if it runs past it. Example: begin 0, end 100 and
            // 60-byte records gives two records, the second ending at byte 120.
            while (s.getPos() < chunk.getEnd()) {
                MetricProtos.EmrMetricRecord rec = MetricProtos.EmrMetricRecord.parseDelimitedFrom(s);
                // parseDelimitedFrom returns null when the stream ends cleanly, so an end offset
                // beyond the file length stops here.
                if (rec == null) {
                    break;
                }
                v.add(rec);
            }
            return v;
        }
        finally {
            if (s != null) {
                s.close();
            }
        }
    }

    private static Vector<MetricProtos.EmrMetricRecord> readFileChunkLocal(MetricProtos.FileChunk chunk) throws Exception {
        FileInputStream fs = null;
        PositionInputStream s = null;
        try {
            fs = new FileInputStream(chunk.getFilePath());
            s = new PositionInputStream(fs);

            // The wrapper adds only the bytes actually skipped to its position, so the loop below
            // compares against the true offset.
            s.skip(chunk.getBegin());

            // read records.
            Vector<MetricProtos.EmrMetricRecord> v = new Vector<MetricProtos.EmrMetricRecord>();
            // Every byte the parser consumes passes through the wrapper, so getPosition is the
            // exact offset of the next record.
            while (s.getPosition() < chunk.getEnd()) {
                MetricProtos.EmrMetricRecord rec = MetricProtos.EmrMetricRecord.parseDelimitedFrom(s);
                if (rec == null) {
                    break;
                }
                v.add(rec);
            }
            return v;
        }
        finally {
            // Closing the wrapper also closes the underlying FileInputStream, and closing that
            // stream a second time has no effect.
            if (s != null) {
                s.close();
            }
            if (fs != null) {
                fs.close();
            }
        }
    }

    /**
     * Read the whole file chunk index file (starts at offset = 0, ends at the file end).
     *
     * @param fname, the given chunk index file path.
     * @throws IOException
     */
    public static Vector<MetricProtos.FileChunk> readChunkIndex(String fname) throws IOException {
        // Offsets of zero mean "from the file start" and "to the file end", so the whole index is
        // read.
        return readChunkIndex(fname, 0, 0);
    }


    /**
     * Read a part of the chunk index file at the start/end offset [beginOffset, endOffset)
     *
     * @param fname
     * @param beginOffset, the begin offset. If it is <= 0, start at the file beginning.
     * @param endOffset, the end offset. If it is <= 0, end at the file end.
     * @throws IOException
     */
    public static Vector<MetricProtos.FileChunk> readChunkIndex(String fname, long beginOffset, long endOffset) throws IOException {
        Vector<MetricProtos.FileChunk> output = null;
        FileType fileType = MetricsUtil.getFileType(fname);
        if (fileType == FileType.HDFS) {
            output = readChunkIndexHDFS(fname, beginOffset, endOffset);
        } else {
            output = readChunkIndexLocal(fname, beginOffset, endOffset);
        }
        logger.info(String.format("Read %4d records from %s [%d,%d)", output.size(), fname, beginOffset, endOffset));
        return output;
    }

    private static Vector<MetricProtos.FileChunk> readChunkIndexHDFS(String fname, long beginOffset, long endOffset) throws IOException {
        FSDataInputStream s = null;
        try {
            Configuration conf = new Configuration();
            FileSystem fs = FileSystem.get(conf);
            Path p = new Path(fname);
            s = fs.open(p);
            // Only a positive offset seeks, so a zero or negative offset starts at the beginning.
            if (beginOffset > 0) {
                s.seek(beginOffset);
            }

            // read records.
            Vector<MetricProtos.FileChunk> v = new Vector<MetricProtos.FileChunk>();
            // Read until pos reaches endOffset.
            while (endOffset <= 0 || s.getPos() < endOffset) {
                // When endOffset is zero or negative, the loop condition is always true and only
                // this null check ends the loop.
                MetricProtos.FileChunk rec = MetricProtos.FileChunk.parseDelimitedFrom(s);
                if (rec == null) {
                    break;
                }
                v.add(rec);
            }
            return v;
        }
        finally {
            if (s != null) {
                s.close();
            }
        }
    }

    private static Vector<MetricProtos.FileChunk> readChunkIndexLocal(String fname, long beginOffset, long endOffset) throws IOException {
        FileInputStream fs = null;
        PositionInputStream s = null;
        try {
            fs = new FileInputStream(fname);
            s = new PositionInputStream(fs);

            if (beginOffset > 0) {
                s.skip(beginOffset);
            }

            // read records.
            Vector<MetricProtos.FileChunk> v = new Vector<MetricProtos.FileChunk>();

            // This follows the same rule as the HDFS reader: endOffset of zero or less reads until
            // the parser returns null, and otherwise reading stops once the counted position
            // reaches endOffset.
            while (endOffset <= 0 || s.getPosition() < endOffset) {
                MetricProtos.FileChunk rec = MetricProtos.FileChunk.parseDelimitedFrom(s);
                if (rec == null) {
                    break;
                }
                v.add(rec);
            }
            return v;
        }
        finally {
            if (s != null) {
                s.close();
            }
            if (fs != null) {
                fs.close();
            }
        }
    }

    /**
     * The caller owns the returned stream and must close it. On HDFS it is the FSDataInputStream
     * from the default file system.
     */
    public static InputStream getInputStream(String fname) throws IOException {
        FileType fileType = MetricsUtil.getFileType(fname);
        if (fileType == FileType.HDFS) {
            Configuration conf = new Configuration();
            FileSystem fs = FileSystem.get(conf);
            Path p = new Path(fname);
            return fs.open(p);
        } else {
            return new FileInputStream(fname);
        }
    }

    /**
     * Read an EngineState file.
     * @param fname, file name.
     */
    public static Vector<MetricProtos.EngineState> readEngineStateFile(String fname) throws Exception {
        // A missing file yields an empty vector rather than null.
        Vector<MetricProtos.EngineState> output = new Vector<MetricProtos.EngineState>();

        if (!MetricsUtil.fileExists(fname)) {
            return output;
        }

        InputStream stream = getInputStream(fname);

        try {
            while (true) {
                MetricProtos.EngineState rec = MetricProtos.EngineState.parseDelimitedFrom(stream);
                if (rec == null) {
                    // Finished.
                    break;
                }

                // Keep the latest 100 records.
                output.add(rec);
                // Each record is added first and the oldest is dropped once the size exceeds 100,
                // so at most the last 100 are kept. Example: a file of 250 records returns records
                // 151 to 250 in file order.
                if (output.size() > 100) {
                    output.remove(0);
                }
            }
            logger.info("Read {} tail records from {}", output.size(), fname);
            return output;
        }
        finally {
            stream.close();
        }
    }

    public static MetricProtos.S3UploadState readS3UploadStateFile(String fname) throws IOException {
        // The result is null both when the file is missing and when it holds no records.
        if (!MetricsUtil.fileExists(fname)) {
            return null;
        }

        InputStream stream = getInputStream(fname);
        MetricProtos.S3UploadState state = null;
        try {
            while (true) {
                // Each parsed record replaces the previous one, so the last complete record in the
                // file is returned.
                MetricProtos.S3UploadState rec = MetricProtos.S3UploadState.parseDelimitedFrom(stream);
                if (rec == null) {
                    // Finished.
                    break;
                }
                // Get the latest record.
                state = rec;
            }
        }
        finally {
            stream.close();
        }
        return state;
    }

    /**
     * The tests run in this order and the first match wins. Order matters: "chunk_index" also
     * contains "chunk_", so the index test must come before the generic record-file tests.
     */
    static MetricFileType getFileTypeFromName (String fname) {
        if (fname.contains("chunk_index")) {
            return MetricFileType.ChunkIndexFile;
        }
        else if (fname.contains("engine_state")) {
            return MetricFileType.EngineStateFile;
        }
        else if (fname.contains("aggregated")) {
            return MetricFileType.MetricRecordFile;
        }
        else if (fname.contains("_raw")) {
            return MetricFileType.MetricRecordFile;
        }
        else if (fname.contains("chunk_")) {
            return MetricFileType.MetricRecordFile;
        }
        else if (fname.contains("output_")) {
            return MetricFileType.MetricRecordFile;
        }
        else if (fname.contains("upload_state")) {
            return MetricFileType.S3UploadStateFile;
        }
        return MetricFileType.Unknown;
    }

    static void readMetricsFile (String fname, String filter) throws Exception {
        MetricFileType fileType = getFileTypeFromName(fname);

        // The ICU pattern pads to four integer digits and two fraction digits, e.g. 3.5 prints as
        // 0003.50.
        DecimalFormat df = new DecimalFormat( "0000.00" );

        // pt holds the time of the previously printed entry, with zero meaning unset. It yields
        // the trailing delta on each line and is printed as "last" at the end.
        long pt = 0;

        if (fileType == MetricFileType.ChunkIndexFile) {
            Vector<MetricProtos.FileChunk> v = readChunkIndex(fname);
            if (v.size() == 0) {
                return;
            }

            for (int i = 0; i < v.size(); i++) {
                // pt is seeded from the first chunk even if that chunk is later filtered out. The
                // first printed delta is then measured from it.
                if (pt == 0) {
                    pt = v.firstElement().getTime();
                }
                MetricProtos.FileChunk chunk = v.get(i);
                // The filter matches a substring of the chunk's file path. pt advances only for
                // printed chunks, so each delta spans two printed lines.
                if (filter == null || chunk.getFilePath().contains(filter)) {
                    System.out.format("%4d %13d %s [%d,%d) %d\n", i, chunk.getMinTime(), chunk.getFilePath(), chunk.getBegin(), chunk.getEnd(), chunk.getTime() - pt);
                    pt = chunk.getTime();
                }
            }
        }
        else if (fileType == MetricFileType.S3UploadStateFile) {
            MetricProtos.S3UploadState s3UploadState = readS3UploadStateFile(fname);
            if (s3UploadState == null) {
                return;
            }

            System.out.format("time:%s rawOffset:%d aggOffset:%d\n", MetricsUtil.getTimeStr(s3UploadState.getTime()), s3UploadState.getRawOffset(), s3UploadState.getAggOffset());
        }
        else if (fileType == MetricFileType.EngineStateFile) {
            Vector<MetricProtos.EngineState> engineStateV = readEngineStateFile(fname);
            if (engineStateV.size() == 0) {
                return ;
            }

            // Only the newest engine state, the last element, is shown.
            MetricProtos.EngineState engineState = engineStateV.get(engineStateV.size()-1);
            logger.info("engine_state time {} curosr: {}", MetricsUtil.getTimeStr(engineState.getTime()), MetricsUtil.getTimeStr(engineState.getCursor()));
            for (MetricProtos.ProcessorState ps : engineState.getProcessorsList()) {
                System.out.format("  %14d %14d %s %s\n", ps.getInputCursor(), ps.getOutputCursor(), MetricsUtil.getTimeStr(ps.getOutputCursor()), MetricsUtil.getStreamId(ps.getKey()));
            }
        }
        else if (fileType == MetricFileType.MetricRecordFile) {
            MetricRecordReader reader = new MetricRecordReader(fname);
            Vector<MetricProtos.EmrMetricRecord> v = new Vector<MetricProtos.EmrMetricRecord>();

            int recIndex = -1;
            while (true) {
                // Records are read until read() returns null.
                MetricProtos.EmrMetricRecord rec = reader.read();
                if (rec == null) {
                    break;
                }
                String id = MetricsUtil.getStreamId(rec.getKey());

                // The filter matches a substring of the stream id. Skipped records are neither
                // numbered nor included in the total below.
                if (filter != null && !id.contains(filter)) {
                    continue;
                }

                v.add(rec);

                // recIndex starts at -1, so the first kept record is numbered 0.
                recIndex++;

                // Aggregated values of a record are printed before its raw values, and both kinds
                // update pt in turn.
                for (int k = 0; k < rec.getValuesExCount(); k++) {
                    MetricProtos.EmrMetricAggregatedValue aval = rec.getValuesEx(k);
                    if (pt == 0) {
                        pt = aval.getStart();
                    }

                    StringBuilder sb = new StringBuilder(256);
                    sb.append(String.format("%4d:%-3d %d %s ", recIndex, k, aval.getStart(), id));

                    // Count, average, tp90 and sum are shown only when the value holds at least
                    // one sample.
                    if (aval.getCount() > 0) {
                        sb.append(String.format("ct:%3d avg:%s tp90:%s sum:%s ", aval.getCount(),
                                df.format(aval.getAverage()), df.format(aval.getTp90()), df.format(aval.getSum())));
                    }
                    if (aval.getErrorsCount() > 0) {
                        sb.append(String.format("er:%d ", aval.getNumError()));
                        // Math.min with 1 limits the output to the first error item, while er
                        // shows the value's total error count.
                        for (int j = 0; j < Math.min(aval.getErrorsCount(),1); j++) {
                            MetricProtos.EmrMetricErrorItem item = aval.getErrors(j);
                            sb.append(String.format("%s %d ", item.getError(), item.getCount()));
                        }
                    }
                    // The delta is this start minus the previous printed time. Example: starts
                    // 1000 then 1060 print 0 and then 60.
                    sb.append(String.format("%d\n", aval.getStart()-pt));
                    System.out.print(sb.toString());
                    pt = aval.getStart();
                }

                for (int k = 0; k < rec.getValuesCount(); k++) {
                    MetricProtos.EmrMetricRawValue rval = rec.getValues(k);
                    if (pt == 0) {
                        pt = rval.getTime();
                    }

                    StringBuilder sb = new StringBuilder(256);
                    sb.append(String.format("%4d:%-3d %d %s ", recIndex, k, rval.getTime(), id));
                    if (rval.hasValue()) {
                        sb.append(String.format("v:%d ", rval.getValue()));
                    }
                    if (rval.hasError()){
                        sb.append(String.format("e:%s ", rval.getError()));
                    }
                    sb.append(String.format("%d\n", rval.getTime()-pt));
                    System.out.print(sb.toString());
                    pt = rval.getTime();
                }

            }
            reader.close();

            if (v.size() == 0) {
                return ;
            }
            // The totals combine all kept records, and duration is the aggregate's stop minus its
            // start.
            MetricProtos.EmrMetricAggregatedValue total = IntervalAggregator.aggregateRecords(v);
            System.out.format("Total duration:%d avg:%s ct:%d t90:%s sum:%s er:%d\n", total.getStop() - total.getStart(),
                    df.format(total.getAverage()), total.getCount(),
                    df.format(total.getTp90()), df.format(total.getSum()), total.getNumError());
        }
        else {
            // An unrecognised name prints no records but still reaches the summary line below.
            logger.info("Could not determine file type");
        }
        // The summary shows the current time and the last printed time pt, which stays 0 when
        // nothing was printed.
        long ct = System.currentTimeMillis();
        System.out.format("current:%d %s last:%d %s\n", ct, MetricsUtil.getTimeStr(ct), pt, MetricsUtil.getTimeStr(pt));
        return ;
    }

    /**
     * Show files recursivelly inside a directory.
     *
     * @param path
     * @throws Exception
     */
    public static void showDirFileRecursive (String path) throws Exception {
        // Check whether this path is on HDFS.
        FileType fileType = MetricsUtil.getFileType(path);
        if (fileType == FileType.HDFS) {
            FileSystem fs = FileSystem.get(new Configuration());
            Path p = new Path(path);
            FileStatus stat = fs.getFileStatus(p);
            // A path that names a single file prints one line with its size and name.
            if (!stat.isDir()) {
                // Input path is a file (not a directory) just show it.
                System.out.format("%9d %s\n", stat.getLen(), MetricsUtil.getPathName(stat));
            } else {
                // Subdirectories are handled by recursion; other entries print one line each, in
                // listing order.
                FileStatus[] status = fs.listStatus(new Path(path));
                for (int i = 0; i < status.length; i++) {
                    if (status[i].isDir()) {
                        showDirFileRecursive(MetricsUtil.getPathName(status[i]));
                    } else {
                        System.out.format("%9d %s\n", status[i].getLen(), MetricsUtil.getPathName(status[i]));
                    }
                }
            }
        } else {
            // Get file from local file system.
            File file = new File(path);
            // This is the same rule on the local file system, using File for size and path.
            if (!file.isDirectory()) {
                System.out.format("%9d %s\n", file.length(), file.getPath());
            } else {
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        showDirFileRecursive(files[i].getPath());
                    } else {
                        System.out.format("%9d %s\n", files[i].length(), files[i].getPath());
                    }
                }
            }
        }
    }

    /**
     * Unknown is the result when getFileTypeFromName matches none of its name patterns.
     */
    public enum MetricFileType {
        Unknown,
        MetricRecordFile,
        ChunkIndexFile, EngineStateFile, S3UploadStateFile
    }

    /**
     * This class wraps around InputStream so that we can return
     * the actual position of input stream.  We can use it for FileSplit
     * instead of InputStream.getPos(), since it always reports buffered
     * position which is inaccurate for FileSplit computation.
     *
     */
    static public final class PositionInputStream extends FilterInputStream {

        /**
         * pos counts the bytes consumed or skipped through this wrapper since construction, not
         * bytes read ahead by any buffering layer.
         */
        private long pos = 0L;
        /**
         * mark keeps the value of pos at the last mark() call so that reset() can restore it.
         */
        private long mark = 0L;

        public PositionInputStream(InputStream in) {
            super(in);
        }

        /**
         * Returns the current position of input stream.  This method never
         * reports buffered input position.
         */
        public synchronized long getPosition() {
            return pos;
        }

        @Override
        public synchronized int read() throws IOException {
            int b = super.read();
            // read() returns -1 at the end of the stream, so only a real byte advances the
            // position.
            if (b >= 0) {
                ++pos;
            }
            return b;
        }

        @Override
        public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
            int read = super.read(buffer, offset, length);
            // A return of -1 or 0 consumed nothing, so only a positive count is added.
            if (read > 0) {
                pos += read;
            }
            return read;
        }

        @Override
        public synchronized long skip(long n) throws IOException {
            long skipped = super.skip(n);
            // The underlying skip may skip fewer bytes than asked, so the actual count is added.
            if (skipped > 0) {
                pos += skipped;
            }
            return skipped;
        }

        @Override
        public synchronized void mark(int readlimit) {
            super.mark(readlimit);
            // The position is saved together with the underlying mark, so both refer to the same
            // byte.
            mark = pos;
        }

        @Override
        public synchronized void reset() throws IOException {
            // markSupported delegates to the wrapped stream. The check throws before anything
            // changes, and pos is restored only after the underlying reset succeeds.
            if (!markSupported()) {
                throw new IOException("Mark not supported.");
            }
            super.reset();
            pos = mark;
        }
    }
}
