package amazon.emr.metrics;

import amazon.emr.MetricProtos.FileChunk;

import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// input stream for a S3 directory containing multiple chunk files.
// the chunk_index.bin file maintains a list of chunks of various length and time range.
//
public class S3ChunkInputStream { 
    static final Logger logger = LoggerFactory.getLogger(S3ChunkInputStream.class);
    static final String s3inputRoot = "/mnt/var/lib/s3input";
    static final String s3ChunkPrefix = "chunk_";

    final String s3bucket;  // bucket name
    final String s3dir;  // full s3 dir
    final String s3dirkey;  // key of s3dir within the bucket
    public final String localDir;
    final String s3ChunkIndexFile;
    final String s3ChunkIndexFileLocal;
    long streamLength; // should be equal to last chunk's end
    AmazonS3Client s3;

    Vector<FileChunk> s3Chunks;
    long position; // read position
    
    public S3ChunkInputStream (String s3dir) throws IOException {
        S3Path s3path = S3Path.parse(s3dir);
        this.s3bucket = s3path.s3bucket;
        this.s3dirkey = s3path.s3key;
        this.s3dir =  s3dir;
        this.s3ChunkIndexFile = S3Path.combine(s3dir, "chunk_index.bin");
        this.localDir = MetricsUtil.combinePath(s3inputRoot, MetricsUtil.combinePath(s3bucket, s3dirkey));
        logger.info("Construct S3ChunkInputStream {}", s3dir);
        this.s3ChunkIndexFileLocal = MetricsUtil.combinePath(localDir, "chunk_index.bin");
        MetricsUtil.ensureDir(localDir);
        this.s3 = ChunkUtil.createS3Client();

        this.position = 0;
        syncIndex();
        showIndex();
        logger.info(String.format("S3ChunkInputStream %s chunks:%d length:%d",
                                  s3dir, s3Chunks.size(), streamLength));
    }

    void seek(long position) {
        this.position = Math.min(streamLength, position);
    }

    long position() {
        return position;
    }

    long length() {
        return streamLength;
    }

    // remote S3 path for s3key
    String getS3Path(String s3key) {
        return S3Path.getPath(s3bucket, s3key);
    }

    // download chunk_index and load the list of chunks from it
    void syncIndex() throws IOException {
        // download s3ChunkIndexFile to s3ChunkIndexFileLocal
        ChunkUtil.download(s3, s3ChunkIndexFile, s3ChunkIndexFileLocal);
        if (MetricsUtil.fileExists(s3ChunkIndexFileLocal)) {
            // load index file to s3Chunks
            s3Chunks = MetricsReader.readChunkIndex(s3ChunkIndexFileLocal);
            logger.info("{} indexed chunks from {}", s3Chunks.size(), s3ChunkIndexFile);
        } else {
            s3Chunks = new Vector<FileChunk>();
        }

        // get stream length from last chunk
        streamLength = s3Chunks.size() > 0 ? s3Chunks.lastElement().getEnd() : 0;
        position = Math.min(streamLength, position);
    }

    // read chunks pointed by s3-chunk-index, download s3-chunk files not found on local-dir
    // returns true when success.
    boolean syncChunks() throws IOException, InterruptedException {
        Vector<FileChunk> toFetch = null; // when not null, chunks to be downloaded
        for (FileChunk chunk : s3Chunks) {
            String chunkfile = getLocalPath(chunk);
            long chunklen = MetricsUtil.getFileLength(chunkfile);
            if (!MetricsUtil.fileExists(chunkfile)
                || chunklen != (chunk.getEnd() - chunk.getBegin())) {
                if (null == toFetch) 
                    toFetch = new Vector<FileChunk>();
                toFetch.add(chunk);
            }
        }

        if (toFetch == null)
            return true;
        Vector<ChunkUtil.DownloadChunkTask> downloadTasks =
            ChunkUtil.downloadChunks(s3, toFetch, localDir);
        // check return code for download
        for (ChunkUtil.DownloadChunkTask task : downloadTasks) {
            if (!task.success)
                return false;
        }
        deleteOrphanedFiles();
        return true;
    }
            
    // localDir + s3 file name
    String getLocalPath(FileChunk chunk) {
        S3Path s3path = S3Path.parse(chunk.getFilePath());
        String basename = s3path.basename;
            
        return MetricsUtil.combinePath(localDir, basename);
    }

    // delete local files that are found in localDir
    // and not referenced by any indexed chunk
    void deleteOrphanedFiles() throws IOException {
        File rootDir = new File(localDir);
        File[] files = rootDir.listFiles();        
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory() || files[i].getName().equals("chunk_index.bin"))
                continue;
            boolean found = false;
            for (FileChunk chunk : s3Chunks) {
                if (chunk.getFilePath().contains(files[i].getName())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                MetricsUtil.deleteFile(files[i].getPath());
            }
        }
    }

    // read all the remaining data from stream to the end.    
    public Vector<FileChunk> read() throws IOException, InterruptedException {
        Vector<FileChunk> chunks = new Vector<FileChunk>();
        while (true) {
            syncIndex();
            if (position >= streamLength)
                return chunks;
            if (!syncChunks()) 
                continue;
            break;
        }

        // add part of original chunk starting from position to the end of original chunk
        for (FileChunk chunk : s3Chunks) {
            if (chunk.getEnd() <= position)
                continue;
            FileChunk.Builder b = FileChunk.newBuilder(chunk);
            if (position >= chunk.getBegin())
                b.setBegin(position - chunk.getBegin());
            else
                b.setBegin(0);
            b.setEnd(chunk.getEnd() - chunk.getBegin());
            b.setFilePath(getLocalPath(chunk));
            chunks.add(b.build());
        }
        ChunkUtil.showChunks(chunks);
        position = streamLength;
        return chunks;
    }

    public void showIndex() {
        ChunkUtil.showChunks(s3Chunks);
    }
}
