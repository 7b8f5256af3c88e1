package amazon.emr.metrics;

import amazon.emr.MetricProtos.FileChunk;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import junit.framework.Assert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// S3 output stream made of multiple chunk files
// append the stream with chunk of bytes.
//
public class S3ChunkOutputStream {
    static final Logger logger = LoggerFactory.getLogger(S3ChunkOutputStream.class);
    final String s3bucket; // bucket name
    final String s3dir; // full s3 dir
    final String s3dirkey; // key of s3dir within the bucket
    final String localDir;
    final String s3ChunkIndexFile; // chunk_index.bin under s3dir
    final String s3ChunkIndexFileLocal; // local mapping of s3ChunkIndex
    final String s3ChunkPrefix = "chunk_";
    static final String s3outputRoot = "/mnt/var/lib/s3output";

    long streamLength;
    AmazonS3Client s3 = ChunkUtil.createS3Client();
    Vector<FileChunk> s3Chunks; // contains all the chunks of stream
    
    public S3ChunkOutputStream(String s3dir) throws IOException {
        S3Path s3path = S3Path.parse(s3dir);
        this.s3bucket = s3path.s3bucket;
        this.s3dirkey = s3path.s3key;
        this.s3dir =  s3dir;
        this.s3ChunkIndexFile = S3Path.combine(s3dir, "chunk_index.bin");
        this.localDir = MetricsUtil.combinePath(s3outputRoot, MetricsUtil.combinePath(s3bucket, s3dirkey));
        this.s3ChunkIndexFileLocal = MetricsUtil.combinePath(localDir, "chunk_index.bin");

        // start fresh
        MetricsUtil.recursivelyDeleteFolder(localDir);
        MetricsUtil.deleteFile(s3ChunkIndexFileLocal);
        
        logger.info("Construct S3ChunkOutputStream localDir {}", localDir);
        MetricsUtil.ensureDir(localDir);
        this.s3Chunks = new Vector<FileChunk>();

        ChunkUtil.download(s3, s3ChunkIndexFile, s3ChunkIndexFileLocal);
        if (MetricsUtil.fileExists(s3ChunkIndexFileLocal)) {
            // load index file to s3Chunks
            s3Chunks = MetricsReader.readChunkIndex(s3ChunkIndexFileLocal);
            logger.info("{} indexed chunks from {}", s3Chunks.size(), s3ChunkIndexFile);
        } else {
            s3Chunks = new Vector<FileChunk>();
        }

        streamLength = s3Chunks.size() > 0 ? s3Chunks.lastElement().getEnd() : 0;
        // if chunks orphaned on S3, they will be removed
        showIndex();
        cleanupOrphanedChunks();
        logger.info(String.format("S3ChunkOutputStream %s chunks:%d length:%d",
                                  s3dir, s3Chunks.size(), streamLength));
    }

    long length() {
        return streamLength;
    }

    public static void delete(String s3dir) throws IOException {
        S3Path s3path = S3Path.parse(s3dir);              
        AmazonS3Client s3 = ChunkUtil.createS3Client();
        ObjectListing listing = 
            s3.listObjects(new ListObjectsRequest().
                           withBucketName(s3path.s3bucket).
                           withPrefix(s3path.s3key));
        while (true) {
            for (S3ObjectSummary objectSummary :
                     listing.getObjectSummaries()) {
                String s3filename = S3Path.getPath(s3path.s3bucket, objectSummary.getKey());
                logger.info("delete {}", s3filename);                
                s3.deleteObject(new DeleteObjectRequest(
                                    s3path.s3bucket, objectSummary.getKey()));
            }
            if (!listing.isTruncated())
                break;
            listing = s3.listNextBatchOfObjects(listing);
        }
    }

    // Not only delete it on memory but also delete on S3 (including orphaned files)
    public void delete() throws IOException {
        if (streamLength == 0 && s3Chunks.size() == 0)  // nothing to delete
            return;
        logger.info("delete {}", s3dir);        
        s3Chunks.clear();
        streamLength = 0;
        cleanupOrphanedChunks();
        // don't forget the index
        MetricsUtil.deleteFile(s3ChunkIndexFileLocal);
    }

    // write a set of FileChunks to S3, they're mergable
    public boolean writeMergable(Vector<FileChunk> mergableChunks) throws IOException, InterruptedException {
        return write(ChunkUtil.mergeChunks(mergableChunks));
    }

    // write the input chunks to S3 as one new chunk
    public boolean write(Vector<FileChunk> inputChunks) throws IOException, InterruptedException {
        // nothing to write
        if (inputChunks.size() == 0)
            return true;

        String localPath, remotePath;
        long chunkLength;

        // upload one chunk to S3
        long maxTime = getMaxTime(inputChunks);
        String chunkName = s3ChunkPrefix + maxTime + ".bin";
        localPath = MetricsUtil.combinePath(localDir, chunkName);
        remotePath = MetricsUtil.combinePath(s3dir, chunkName);
        ChunkUtil.stitchFileChunks(inputChunks, localPath);
        boolean uploadSuccess = 
            ChunkUtil.upload(s3, localPath, remotePath);

        if (uploadSuccess) {
            // update local index file and upload to S3
            FileChunk.Builder builder = FileChunk.newBuilder();
            builder.setMinTime(getMinTime(inputChunks));
            builder.setMaxTime(maxTime);
            builder.setFilePath(remotePath);

            // local file length must match the input chunks
            chunkLength = MetricsUtil.getFileLength(localPath);
            Assert.assertEquals(getLength(inputChunks), chunkLength);
            builder.setBegin(streamLength);
            builder.setEnd(streamLength + chunkLength);
            builder.setTime(System.currentTimeMillis());
            FileChunk chunk = builder.build();

            RecordWriter<FileChunk> indexWriter = 
                new RecordWriter<FileChunk>(s3ChunkIndexFileLocal);
            indexWriter.appendAndFlush(chunk);
            uploadSuccess = ChunkUtil.upload(s3, s3ChunkIndexFileLocal, s3ChunkIndexFile);
            s3Chunks.add(chunk);
            streamLength += chunkLength;
        } else {
            logger.info("Failed to upload {} input chunks", inputChunks.size());
        }

        // delete local copy
        MetricsUtil.deleteFile(localPath);

        // combine small chunks on s3 (and on disk) to one big chunk.
        compact();
        return uploadSuccess;
    }

    void compact() throws IOException, InterruptedException {
        if (s3Chunks.size() < 16)
            return;
        logger.info("Enter compact {} chunks", s3Chunks.size());
        ChunkBurst chunkBurst = ChunkBurst.computeMergeChunkBurst(s3Chunks);
        if (chunkBurst == null) 
            return;

        // compact chunk burst
        Vector<FileChunk> compactedChunks = new Vector<FileChunk>();
        long maxTime = 0;
        for (int i = chunkBurst.begin; i < chunkBurst.end; i ++) {
            FileChunk chunk = s3Chunks.get(i);
            logger.info("  {} {}", chunk.getFilePath(), chunk.getEnd());
            compactedChunks.add(chunk);
            maxTime = Math.max(maxTime, chunk.getMaxTime());
        }
        logger.info("compact {} chunks total size {}", chunkBurst.count, chunkBurst.length);

        String remotePath;

        Vector<ChunkUtil.DownloadChunkTask> downloadTasks = 
            ChunkUtil.downloadChunks(s3, compactedChunks, localDir);
        // check return code for download
        Vector<String> localBurstFiles = new Vector<String>();
        for (ChunkUtil.DownloadChunkTask task : downloadTasks) {
            if (!task.success)
                return;
            localBurstFiles.add(task.localFile);
        }
        logger.info("{} local files", localBurstFiles.size());

        // make sure stitchFiles are in order
        Assert.assertTrue(mergeable(compactedChunks));
        String stitchChunkName = "stitch_" + maxTime + ".bin";
        String stitchChunk = MetricsUtil.combinePath(localDir, stitchChunkName);
        ChunkUtil.stitchFiles(localBurstFiles, stitchChunk);
        
        // upload stitchChunk to S3 under a name of its own (its byte range), so that the chunks of
        // the index on S3 stay as they are until the new index replaces it; update s3Chunks, remove
        // old chunks
        String chunkName = s3ChunkPrefix + maxTime + "_" + compactedChunks.firstElement().getBegin() + "_"
            + compactedChunks.lastElement().getEnd() + ".bin";
        remotePath = MetricsUtil.combinePath(s3dir, chunkName);
        if (ChunkUtil.upload(s3, stitchChunk, remotePath)) {
            // build the index record of the compacted chunk
            FileChunk.Builder builder = 
                FileChunk.newBuilder(ChunkUtil.mergeChunksSameFile(compactedChunks));
            builder.setFilePath(remotePath);
            FileChunk compactedChunk = builder.build();
            for (int i = chunkBurst.begin; i < chunkBurst.end; i ++)
                s3Chunks.remove(chunkBurst.begin);
            s3Chunks.add(chunkBurst.begin, compactedChunk);
            // update s3 index record
            MetricsUtil.deleteFile(s3ChunkIndexFileLocal);
            RecordWriter<FileChunk> indexWriter = 
                new RecordWriter<FileChunk>(s3ChunkIndexFileLocal);                
            indexWriter.appendAndFlush(s3Chunks);
            if (ChunkUtil.upload(s3, s3ChunkIndexFileLocal, s3ChunkIndexFile)) {
                // delete compacted files
                MetricsUtil.deleteFile(stitchChunk);
                for (String filepath : localBurstFiles)
                    MetricsUtil.deleteFile(filepath);
                for (FileChunk chunk : compactedChunks) {
                    S3Path s3path = S3Path.parse(chunk.getFilePath());
                    if (!isActiveChunk(chunk.getFilePath())) {  // double check for correctness
                        logger.info("delete {}", chunk.getFilePath());                
                        s3.deleteObject(new DeleteObjectRequest(s3path.s3bucket, s3path.s3key));
                    }
                }
            }
        }
        logger.info("after compaction:");
        showIndex();
        ChunkUtil.showS3Recursive(s3, s3dir);
    }

    // delete files under s3dir that are not referenced by the index
    void cleanupOrphanedChunks() throws IOException {
        ListObjectsRequest listObjectsRequest = 
            new ListObjectsRequest().withBucketName(s3bucket).withPrefix(s3dirkey);
        ObjectListing s3objects = s3.listObjects(listObjectsRequest);
        HashMap<String, Integer> chunkSet = new HashMap<String, Integer>();  // to be checked
        while (true) {
            for (S3ObjectSummary chunk : s3objects.getObjectSummaries()) {
                String chunkFile = S3Path.getPath(s3bucket,  chunk.getKey());
                boolean isActive = isActiveChunk(chunkFile);
                logger.info("{} {}", chunkFile, isActive ? "OK" : "Orphaned");
                if (!isActive) {
                    logger.info("delete {}", chunkFile);
                    s3.deleteObject(new DeleteObjectRequest(s3bucket, chunk.getKey()));
                } else {
                    chunkSet.put(chunkFile, 1);
                }
            }
            if (!s3objects.isTruncated())
                break;
            s3objects = s3.listNextBatchOfObjects(s3objects);
        }
        // check if expected chunks are not missing
        for (FileChunk chunk : s3Chunks) {
            if (!chunkSet.containsKey(chunk.getFilePath())) {
                logger.info("expected chunk {} does not exist", chunk.getFilePath());
            }
        }
        logger.info("Leave cleanupOrphanedChunks");
        ChunkUtil.showS3Recursive(s3dir);
    }

    // check if filepath is part of s3Chunks
    boolean isActiveChunk(String filepath) {
        for (FileChunk chunk : s3Chunks) {
            if (chunk.getFilePath().equals(filepath))
                return true;
        }
        if (s3Chunks.size() > 0 && filepath.equals(s3ChunkIndexFile))
            return true;
        return false;
    }

    void showIndex() {
        ChunkUtil.showChunks(s3Chunks);
    }

    // chunks are mergable when each chunk begins where the previous one ends
    boolean mergeable(Vector<FileChunk> chunks) {
        if (chunks.size() <= 1)
            return false;
        long endAt = chunks.firstElement().getEnd();
        for (int i = 1; i < chunks.size(); i++) {
            FileChunk chunk = chunks.get(i);
            if (chunk.getBegin() != endAt)
                return false;
            endAt = chunk.getEnd();
        }
        return true;
    }

    static long getMinTime(Vector<FileChunk> chunks) {
        long t = 0;
        for (FileChunk chunk : chunks) {
            if (t == 0 || t > chunk.getMinTime())
                t = chunk.getMinTime();
        }
        return t;
    }

    static long getMaxTime(Vector<FileChunk> chunks) {
        long t = 0;
        for (FileChunk chunk : chunks) {
            if (t == 0 || t < chunk.getMaxTime())
                t = chunk.getMaxTime();
        }
        return t;
    }

    static long getLength(Vector<FileChunk> chunks) {
        long length = 0;
        for (FileChunk chunk : chunks)
            length += (chunk.getEnd() - chunk.getBegin());
        return length;
    }    

    // run of consecutive small chunks to be compacted into one chunk
    static class ChunkBurst {
        public int begin = 0, end = 0, count = 0;
        long length = 0;
        static final long matureSize = 33554432L; // 32MB
        static final long maxSize = 67108864L; // 64MB

        public ChunkBurst() {}

        // find a burst of small chunks to compact
        static ChunkBurst computeMergeChunkBurst(Vector<FileChunk> chunks) {
            Vector<ChunkBurst> bursts = new Vector<ChunkBurst>();
            // compute bursts of chunks that are less than 32MB each, at most 64MB in total
            ChunkBurst currentBurst = null;
            for (int i = 0; i < chunks.size(); i ++) {
                // only merge small files when the file is less than 32MB (on S3)
                long chunkLength = chunks.get(i).getEnd() - chunks.get(i).getBegin();
                if (chunkLength < ChunkBurst.matureSize &&
                    (currentBurst == null ||
                     currentBurst.length + chunkLength <= ChunkBurst.maxSize)) {
                    if (currentBurst == null) {
                        currentBurst = new ChunkBurst();
                        currentBurst.begin = i;
                    }
                    currentBurst.length += chunkLength;
                    currentBurst.end = i + 1;
                    currentBurst.count = currentBurst.end - currentBurst.begin;
                } else {
                    if (currentBurst != null) {
                        bursts.add(currentBurst);
                        currentBurst = null;
                    }
                }
            }

            if (currentBurst != null)
                bursts.add(currentBurst);

            // first burst that reached mature size
            for (ChunkBurst e : bursts) {
                if (e.length >= ChunkBurst.matureSize)
                    return e;
            }

            // no mature burst, find small burst of at least 8 small files
            for (ChunkBurst e : bursts) {
                if (e.count >= 8 && e.end < chunks.size())
                    return e;
            }
            // huge number of small files
            if (!bursts.isEmpty() && bursts.lastElement().count >= 128)
                return bursts.lastElement();
            return null;       
        }
    }
}
