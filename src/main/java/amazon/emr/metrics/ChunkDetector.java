/*
 * Tracks how far each file in the raw input directory has been seen and reports newly appended
 * byte ranges as FileChunk records. At construction, a path-to-chunk snapshot is rebuilt from the
 * delimited records in the chunk history file, and the last record for a path wins.
 * DetectNewChunks lists the directory on HDFS or the local disk and emits [previous end, current
 * length) for each new or grown file, updating the snapshot at once. commitChunks appends those
 * chunks to the history file, so a restart resumes from them, while uncommitted chunks exist only
 * in memory.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChunkDetector {
    static final Logger logger = LoggerFactory.getLogger(ChunkDetector.class);

    /**
     * Maps a file path to its latest chunk, whose end is the offset up to which that file has been
     * reported.
     */
    private HashMap<String, MetricProtos.FileChunk> snapshot;
    private String inputDir; 
    private String chunkHistoryFile;    
    /**
     * At most one of these two streams is set at a time; both are opened and closed within
     * commitChunks.
     */
    private FileOutputStream fileOutput;
    private FSDataOutputStream hdfsOutput;
    
    public ChunkDetector(MetricsConfig config) throws Exception {
        inputDir = config.rawDir;
        chunkHistoryFile = config.rawChunkIndexFile;        
        fileOutput = null;
        hdfsOutput = null;
        snapshot = new HashMap<String, MetricProtos.FileChunk>();
        LoadChunkMap(chunkHistoryFile);
    }
    
    public Vector<MetricProtos.FileChunk> DetectNewChunks() throws Exception {
        Vector<MetricProtos.FileChunk>chunks = null;
        
        if (MetricsUtil.getFileType(inputDir) == FileType.HDFS) {
            chunks = DetectNewChunksHDFS();
        } else {
            chunks = DetectNewChunksLocal();
        }
    
        ShowChunks(chunks);
        return chunks;
    }
    
    /**
     * An empty vector returns before the history file is opened. The logged age is measured from
     * the first chunk's creation time.
     */
    public void commitChunks(Vector<MetricProtos.FileChunk> newChunks) throws Exception {
        if (newChunks.size() == 0) {
            return;
        }
        
        long age = MetricsUtil.getAgeMs(newChunks.firstElement().getTime()); 
        logger.info("Commit {} mature chunks age {}ms", newChunks.size(), age);
        
        // The finally block closes the stream even if a write fails, and any records already
        // written stay in the file.
        OpenOutputStream();
        try {
            for (MetricProtos.FileChunk c : newChunks) {
                if (hdfsOutput != null) {
                    c.writeDelimitedTo(hdfsOutput);
                } else {
                    c.writeDelimitedTo(fileOutput);
                }
            }
        } finally {
            CloseOutputStream();
        }
        
    }
    
    /**
     * A missing history file leaves the snapshot empty, so every file is then read from offset 0.
     */
    void LoadChunkMap(String filePath) throws IOException {
        logger.info("LoadChunkMap " + filePath);
        if (!MetricsUtil.fileExists(filePath) ) {
            return;
        }
        FileType fileType = MetricsUtil.getFileType(filePath);
        FileInputStream fileInput = null;
        FSDataInputStream hdfsInput = null;

        if (fileType == FileType.HDFS) {

            // Uses the default Hadoop Configuration, so the filesystem comes from that
            // configuration and not from the path itself.
            Configuration config = new Configuration();
            FileSystem fs = FileSystem.get(config);
            hdfsInput = fs.open(new Path(filePath));
        } else {
            fileInput = new FileInputStream(filePath);
        }
        
        try {
            while(true) {
                MetricProtos.FileChunk chunk = MetricProtos.FileChunk.parseDelimitedFrom(
                        fileType == FileType.HDFS ? hdfsInput : fileInput);
                // parseDelimitedFrom returns null at end of stream, which ends the loop.
                if (chunk == null) {
                    break;
                }
                AddChunkToMap(chunk);
            }
        } finally {
            (fileType == FileType.HDFS ? hdfsInput : fileInput).close();
        }
    }
    
    /**
     * Keeps one chunk per path, with the newest replacing any earlier one.
     */
    void AddChunkToMap(MetricProtos.FileChunk c) {
        if (snapshot.containsKey(c.getFilePath())) {
            snapshot.remove(c.getFilePath());
        }
        snapshot.put(c.getFilePath(), c);
    }
    
    /**
     * The creation time stamped here is what commitChunks measures age from.
     */
    MetricProtos.FileChunk CreateFileChunk(String filePath, long begin, long end) {
        MetricProtos.FileChunk.Builder builder = MetricProtos.FileChunk.newBuilder(); 
    
        builder.setFilePath(filePath);
        builder.setBegin(begin);        
        builder.setEnd(end);
        builder.setTime(System.currentTimeMillis());
        return builder.build();                      
    }
    
    /**
     * Snapshot keys are absolute paths, so history records must use the same form to match. If the
     * snapshot ends at 100 and the file is 250 bytes, this yields [100, 250); a file that is
     * unchanged or has shrunk yields nothing.
     */
    Vector<MetricProtos.FileChunk> DetectNewChunksLocal() throws Exception {
        File folder = new File(inputDir);
        File[] listOfFiles = folder.listFiles();
        Vector<MetricProtos.FileChunk>chunks = new Vector<MetricProtos.FileChunk>();  
        
        for (File file : listOfFiles) {
            if (!file.isFile()) {
                continue;
            }
            String filePath = file.getAbsolutePath();
            MetricProtos.FileChunk chunk = snapshot.get(filePath); 
            if (chunk == null || chunk.getEnd() < file.length()) {
                MetricProtos.FileChunk newChunk = CreateFileChunk(
                        file.getAbsolutePath(),
                        chunk == null ? 0 : chunk.getEnd(),
                        file.length());
                AddChunkToMap(newChunk);
                chunks.add(newChunk);
            }
        }
        
        return chunks;        
        
    }
    
    Vector<MetricProtos.FileChunk> DetectNewChunksHDFS() throws Exception {
        Configuration config = new Configuration();
        FileSystem fs = FileSystem.get(config);
        FileStatus[] listOfFiles = fs.listStatus(new Path(inputDir));
        Vector<MetricProtos.FileChunk>chunks = new Vector<MetricProtos.FileChunk>();  

        for (FileStatus file : listOfFiles) {
            if (file.isDir()) {
                continue;
            }

            // The key comes from MetricsUtil.getPathName and must match the paths stored in the
            // history file.
            String filePath = MetricsUtil.getPathName(file);
            
            MetricProtos.FileChunk chunk = snapshot.get(filePath); 
            if (chunk == null || chunk.getEnd() < file.getLen()) {
                MetricProtos.FileChunk newChunk = CreateFileChunk(
                        filePath,
                        chunk == null ? 0 : chunk.getEnd(),
                        file.getLen());
                AddChunkToMap(newChunk);
                chunks.add(newChunk);
            }
        }
        
        return chunks;        
    }
    
     /**
      * Logs each chunk as a half-open byte range alongside the total number of tracked files.
      */
     void  ShowChunks(Vector<MetricProtos.FileChunk> chunks) {
        if (chunks.size() > 0) {
            logger.info("Detected {} new chunks (total {}):",
                    chunks.size(), snapshot.size()); 
            for (MetricProtos.FileChunk c : chunks) {
                logger.info(c.getFilePath() + " [{}, {})", c.getBegin(), c.getEnd());
            } 
        }
    }
    
    /**
     * Chooses HDFS or local from the input directory's type, not from the history file's path.
     * Both branches append to an existing file or create a new one.
     */
    void OpenOutputStream() throws Exception {
        if (MetricsUtil.getFileType(inputDir) == FileType.HDFS) {
            Configuration config = new Configuration();
            FileSystem fs = FileSystem.get(config);
            Path file = new Path(chunkHistoryFile);
            if (fs.exists(file)) {
                hdfsOutput = fs.append(file);
            } else {
                hdfsOutput = fs.create(file);
            }
        } else {
            fileOutput = new FileOutputStream(chunkHistoryFile, true); 
        }        
    }
    
    /**
     * Resetting the field to null matters because commitChunks picks the HDFS stream whenever
     * hdfsOutput is non-null.
     */
    void CloseOutputStream() throws Exception {
        if (hdfsOutput != null) {
            hdfsOutput.close();
            hdfsOutput = null;
        } else if (fileOutput != null) {
            fileOutput.close();
            fileOutput = null;
        }
    }

}
