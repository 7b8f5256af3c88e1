/*
 * Moves metric file chunks between local disk and S3 and combines them. Chunks covering byte
 * ranges of the same file are grouped by path and, when their ranges run end to begin, collapsed
 * into one spanning chunk. Downloads run as DownloadChunkTask jobs on a shared pool of ten daemon
 * threads, each calling download, and the resulting local files can then be stitched into one
 * output file by copying each chunk's byte range in turn. Uploads use the S3 client, except for
 * one bucket, which is sent as a signed form POST whose policy comes from
 * InstanceControllerRpcClient. The S3 client, credentials, RPC client and HTTP client are static
 * fields created on first use and shared by every caller.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChunkUtil {
    static final Logger logger = LoggerFactory.getLogger(ChunkUtil.class);
    /**
     * Daemon threads keep pending downloads from holding the JVM open at exit, and the pool size
     * of ten caps how many downloads from downloadChunks run at once.
     */
    public static ExecutorService executorService = Executors.newFixedThreadPool(10, new DaemonThreadFactory());
    static Credentials credentials = null;
    static AmazonS3Client s3 = null;
    static InstanceControllerRpcClient icproxy = null;
    /**
     * Replaced with a freshly fetched policy on every uploadWithPolicy attempt.
     */
    static InstanceControllerRpcClient.GetPolicyResponse policy = null;
    static MultiThreadedHttpConnectionManager hcm = null;
    static HttpClient httpClient = null;
    static final String aws157LogsProd = "aws157-logs-prod";
    /**
     * The JVM system property emr.metrics.s3Endpoint points the S3 client and the form POST of
     * uploadWithPolicy at another endpoint; unset, both go to AWS S3.
     */
    static final String s3Endpoint = System.getProperty("emr.metrics.s3Endpoint");

    /**
     * Groups chunks by file path and emits one spanning chunk per path when that path's ranges are
     * contiguous in list order; otherwise that path's chunks pass through unchanged. Example:
     * a.log [0,100), a.log [100,250) and b.log [0,10) become a.log [0,250) and b.log [0,10).
     * Output order follows HashMap iteration, not input order, and with zero or one chunk the same
     * vector comes back rather than a new one.
     */
    static Vector<MetricProtos.FileChunk> mergeChunks(Vector<MetricProtos.FileChunk> chunks) {
        if (chunks.size() <= 1) {
            return chunks;
        }

        // Each path's vector keeps the chunks in input order, which chunksMergeable depends on
        // because it never sorts.
        HashMap<String, Vector<MetricProtos.FileChunk>> fileChunkMaps = new HashMap<>();
        for (MetricProtos.FileChunk chunk : chunks) {
            if (!fileChunkMaps.containsKey(chunk.getFilePath())) {
                fileChunkMaps.put(chunk.getFilePath(), new Vector<MetricProtos.FileChunk>());
            }
            fileChunkMaps.get(chunk.getFilePath()).add(chunk);
        }

        Vector<MetricProtos.FileChunk> mergedChunks = new Vector<>();
        for (Vector<MetricProtos.FileChunk> fileChunks : fileChunkMaps.values()) {
            if (fileChunks.size() <= 1) {
                mergedChunks.addAll(fileChunks);
            } else if (!chunksMergeable(fileChunks)) {
                logger.info("unexpected non-mergeable chunks");
                mergedChunks.addAll(fileChunks);
            } else {
                mergedChunks.add(mergeChunksSameFile(fileChunks));
            }
        }
        return mergedChunks;
    }

    /**
     * True only for two or more chunks where each begins exactly where the previous one ended, in
     * list order. [0,100),[100,200) passes; [100,200),[0,100) and [0,100),[150,200) both fail.
     */
    static boolean chunksMergeable(Vector<MetricProtos.FileChunk> fileChunks) {
        if (fileChunks.size() <= 1) {
            return false;
        }
        long lastEnd = fileChunks.firstElement().getEnd();
        for (int i = 1; i < fileChunks.size(); i++) {
            MetricProtos.FileChunk chunk = fileChunks.get(i);
            if (chunk.getBegin() != lastEnd) {
                return false;
            }
            lastEnd = chunk.getEnd();
        }
        return true;
    }

    /**
     * Takes the smallest begin and minTime and the largest end and maxTime over all chunks; the
     * loop revisits the first chunk, which changes nothing. Callers reach this only after
     * chunksMergeable, so the span has no gaps. The merged chunk's time is the current clock, not
     * any input chunk's time.
     */
    static MetricProtos.FileChunk mergeChunksSameFile(Vector<MetricProtos.FileChunk> fileChunks) {
        MetricProtos.FileChunk firstChunk = fileChunks.firstElement();
        long begin = firstChunk.getBegin();
        long end = firstChunk.getEnd();
        long minTime = firstChunk.getMinTime();
        long maxTime = firstChunk.getMaxTime();
        for (MetricProtos.FileChunk chunk : fileChunks) {
            begin = Math.min(begin, chunk.getBegin());
            end = Math.max(end, chunk.getEnd());
            minTime = Math.min(minTime, chunk.getMinTime());
            maxTime = Math.max(maxTime, chunk.getMaxTime());
        }

        MetricProtos.FileChunk.Builder builder = MetricProtos.FileChunk.newBuilder();
        builder.setFilePath(firstChunk.getFilePath());
        builder.setTime(System.currentTimeMillis());
        builder.setBegin(begin);
        builder.setEnd(end);
        builder.setMinTime(minTime);
        builder.setMaxTime(maxTime);
        return builder.build();
    }

    public static void showChunks(Vector<MetricProtos.FileChunk> chunks) {
        for (int i = 0; i < chunks.size(); i++) {
            logger.info(String.format("  %2d %s [%d,%d)", i, chunks.get(i).getFilePath(), chunks.get(i).getBegin(), chunks.get(i).getEnd()));
        }
    }

    /**
     * The aws157LogsProd bucket is handed to uploadWithPolicy and the passed client is not used.
     * Otherwise putObject is tried at most five times, because ++tries < 6 stops before a sixth,
     * with a one-second pause before each retry. It returns true on the first success and false
     * once every attempt has failed.
     */
    public static boolean upload(AmazonS3Client s3, String localFile, String s3Path) {
        int MAX_TRIES = 6;
        S3Path target = S3Path.parse(s3Path);

        if (target.s3bucket.equals(aws157LogsProd)) {
            return uploadWithPolicy(localFile, target.s3key);
        }

        int tries = 0;
        while (++tries < MAX_TRIES) {
            try {
                if (tries > 1) {
                    Thread.sleep(1000);
                }
                File file = new File(localFile);
                long fileSize = MetricsUtil.getFileLength(localFile);
                MetricsSaver.StopWatch timer = new MetricsSaver.StopWatch();
                PutObjectRequest request = new PutObjectRequest(target.s3bucket, target.s3key, file);
                s3.putObject(request);
                logger.info(String.format("Upload %s %dms %d", s3Path, timer.elapsedTime(), fileSize));

                return true;
            } catch (AmazonServiceException ase) {
                logger.error("AmazonServiceException {}", ase);
            } catch (Exception e) {
                // A non-service failure on the first attempt is retried without being logged.
                if (tries > 1) {
                    logger.error("uploadFile error {}", e);
                }
            }
        }
        logger.error("Upload {} failed", s3Path);
        return false;
    }

    /**
     * Same five-attempt, one-second retry loop as upload. If the local file already exists, has
     * the object's length and was modified after the object's last-modified time, it is kept and
     * true is returned without reading the content. Otherwise the stale file is deleted and the
     * object is streamed to disk in 64 KiB blocks.
     */
    public static boolean download(AmazonS3Client s3, String s3Path, String localFile) throws IOException {
        int MAX_TRIES = 6;
        S3Path target = S3Path.parse(s3Path);

        int tries = 0;
        while (++tries < MAX_TRIES) {
            try {
                if (tries > 1) {
                    Thread.sleep(1000);
                }
                MetricsSaver.StopWatch timer = new MetricsSaver.StopWatch();
                S3Object s3Object = s3.getObject(new GetObjectRequest(target.s3bucket, target.s3key));
                File file = new File(localFile);
                if (file.exists()) {
                    ObjectMetadata metadata = s3Object.getObjectMetadata();
                    if (metadata.getContentLength() == file.length() && metadata.getLastModified().getTime() < file.lastModified()) {
                        // the content is not needed: give the connection back
                        s3Object.getObjectContent().abort();
                        return true;
                    }
                    MetricsUtil.deleteFile(localFile);
                }

                S3ObjectInputStream inStream = s3Object.getObjectContent();
                FileOutputStream outStream = null;
                long fileSize = 0;
                try {
                    outStream = new FileOutputStream(localFile);
                    byte[] buffer = new byte[64 * 1024];
                    while (true) {
                        int len = inStream.read(buffer);
                        // read returns -1 at end of stream, and the copy also stops on 0.
                        if (len <= 0) {
                            break;
                        }
                        outStream.write(buffer, 0, len);
                        fileSize += len;
                    }
                } finally {
                    inStream.close();
                    if (outStream != null) {
                        outStream.close();
                    }
                }

                logger.info(String.format("downloaded %s %s %dms %d", s3Path, localFile, timer.elapsedTime(), fileSize));
                return true;
            } catch (AmazonServiceException ase) {
                // A missing key will not appear on retry, so it returns false at once and removes
                // any local copy, leaving no leftover file to be stitched later.
                if (ase.getErrorCode().equals("NoSuchKey")) {
                    MetricsUtil.deleteFile(localFile);
                    return false;
                }

                logger.error("AmazonServiceException {}", ase);
            } catch (Exception e) {
                if (tries > 1) {
                    logger.error("download {} error {}", s3Path, e);
                }
            }
        }
        logger.error("download {} failed", s3Path);
        return false;
    }

    /**
     * Returns the Base64 text of the raw 16-byte MD5 digest, the form a Content-MD5 field takes.
     * Any failure becomes a RuntimeException, which uploadWithPolicy's catch treats as a failed
     * attempt.
     */
    public static String getStringMd5OfFile(File file) {
        try {
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            byte[] digest = Files.getDigest(file, algorithm);
            return new String(Base64.encodeBase64(digest));
        } catch (Exception e) {
            throw new RuntimeException("Error calculating file MD5", e);
        }
    }

    /**
     * Each attempt fetches a fresh policy and posts a multipart form to the policy's bucket
     * endpoint under the key keyPrefix + s3Key. Only HTTP status 204 counts as success. There are
     * at most five attempts, with no pause between them. status stays -1 when an exception happens
     * before the request runs.
     */
    public static boolean uploadWithPolicy(String localFile, String s3Key) {
        int MAX_TRIES = 6;

        int tries = 0;
        while (++tries < MAX_TRIES) {
            PostMethod filePost = null;
            int status = -1;
            String response = null;

            try {
                if (icproxy == null) {
                    icproxy = new InstanceControllerRpcClient();
                }
                policy = icproxy.getPolicy();
                logger.info("bucket:{}", policy.bucket);
                logger.info("keyPrefix:{}", policy.keyPrefix);
                logger.info("accessKey:{}", policy.accessKey);
                logger.info("policy:{}", policy.policy);

                // Created once and shared across calls; ten connections per host matches the ten
                // download threads.
                if (hcm == null) {
                    hcm = new MultiThreadedHttpConnectionManager();
                    hcm.getParams().setDefaultMaxConnectionsPerHost(10);
                    httpClient = new HttpClient(hcm);
                }

                File file = new File(localFile);
                String fileMd5 = getStringMd5OfFile(file);
                String postUrl = s3Endpoint == null ? "https://" + policy.bucket + ".s3.amazonaws.com/"
                        : s3Endpoint + "/" + policy.bucket + "/";
                filePost = new PostMethod(postUrl);

                // The file part comes last because S3 form uploads expect the file field after the
                // other form fields.
                Part[] parts = {new StringPart("AWSAccessKeyId", policy.accessKey),
                        new StringPart("key", policy.keyPrefix + s3Key),
                        new StringPart("policy", policy.policy),
                        new StringPart("signature", policy.signature),
                        new StringPart("Content-MD5", fileMd5), new FilePart("file", file)};

                filePost.setRequestEntity(new MultipartRequestEntity(parts, filePost.getParams()));

                status = httpClient.executeMethod(filePost);
                response = filePost.getResponseBodyAsString();
            } catch (Exception e) {
                logger.error("Post to S3 exception {}", e);
            } finally {
                // Returns the connection to the shared manager even after a failure; otherwise the
                // ten-per-host limit would eventually be used up.
                if (filePost != null) {
                    filePost.releaseConnection();
                }
            }

            if (status != 204) {
                logger.info("Post to S3 failed status:{} response:{}", status, response);
            }

            if (status == 204) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates one task per chunk and blocks in invokeAll until all have finished. The tasks come
     * back in chunk order so callers can read each task's success flag and localFile.
     */
    public static Vector<DownloadChunkTask> downloadChunks(AmazonS3Client s3, Vector<MetricProtos.FileChunk> chunks, String localDir) throws InterruptedException {
        Vector<DownloadChunkTask> tasks = new Vector<>();

        for (MetricProtos.FileChunk chunk : chunks) {
            DownloadChunkTask task = new DownloadChunkTask(s3, chunk, localDir);
            tasks.add(task);
        }
        // The futures are discarded because each task records its own result in its success field.
        executorService.invokeAll(tasks);

        return tasks;
    }

    /**
     * Treats each whole file as the chunk [0, length), so the files are concatenated in list
     * order.
     */
    public static void stitchFiles(Vector<String> localFiles, String outputFile) throws IOException {
        Vector<MetricProtos.FileChunk> fileChunks = new Vector<>();
        for (String localFile : localFiles) {
            MetricProtos.FileChunk.Builder builder = MetricProtos.FileChunk.newBuilder();
            builder.setFilePath(localFile);
            builder.setBegin(0);
            builder.setEnd(new File(localFile).length());
            builder.setMinTime(0);
            builder.setMaxTime(0);
            builder.setTime(System.currentTimeMillis());
            fileChunks.add(builder.build());
        }
        stitchFileChunks(fileChunks, outputFile);
    }

    /**
     * Deletes any old output, then for each chunk skips to begin and copies end minus begin bytes
     * in blocks of at most 64 KiB. Example: [100,250) skips 100 bytes and copies 150. A chunk
     * stops early if its file ends first, and fileSize counts only the bytes actually written.
     */
    public static void stitchFileChunks(Vector<MetricProtos.FileChunk> chunks, String outputFile) throws IOException {
        MetricsUtil.deleteFile(outputFile);
        FileOutputStream outStream = new FileOutputStream(outputFile);
        long fileSize = 0;
        byte[] buffer = new byte[64 * 1024];
        try {
            for (MetricProtos.FileChunk chunk : chunks) {
                InputStream inStream = MetricsReader.getInputStream(chunk.getFilePath());
                try {
                    inStream.skip(chunk.getBegin());
                    int len = (int) (chunk.getEnd() - chunk.getBegin());
                    // len counts down the bytes still owed for this chunk, and each read is capped at
                    // whichever is smaller, the buffer or the remainder.
                    while (len > 0) {
                        int nRead = inStream.read(buffer, 0, Math.min(buffer.length, len));
                        if (nRead <= 0) {
                            break;
                        }
                        outStream.write(buffer, 0, nRead);
                        len -= nRead;
                        fileSize += nRead;
                    }
                } finally {
                    inStream.close();
                }
            }
        } finally {
            outStream.close();
        }
        logger.info(String.format("Stitched %d chunks to %s %d", chunks.size(), outputFile, fileSize));
    }

    /**
     * Uses the shared static client, created on first call.
     */
    public static void showS3Recursive(String path) throws IOException {
        if (s3 == null) {
            s3 = createS3Client();
        }
        showS3Recursive(s3, path);
    }

    /**
     * Lists objects whose keys start with the path's key and prints each object's size and full S3
     * path to standard output.
     */
    public static void showS3Recursive(AmazonS3Client client, String path) {
        S3Path s3Path = S3Path.parse(path);
        ListObjectsRequest request = new ListObjectsRequest()
                .withBucketName(s3Path.s3bucket)
                .withPrefix(s3Path.s3key);
        ObjectListing objectListing = client.listObjects(request);

        while (true) {
            for (S3ObjectSummary os : objectListing.getObjectSummaries()) {
                System.out.format("%9d %s\n", os.getSize(), S3Path.getPath(os.getBucketName(), os.getKey()));
            }
            if (!objectListing.isTruncated()) {
                break;
            }
            objectListing = client.listNextBatchOfObjects(objectListing);
        }
    }

    /**
     * Credentials are loaded once and reused, but every call returns a new client.
     */
    public static AmazonS3Client createS3Client() throws IOException {
        if (credentials == null) {
            credentials = Credentials.newInstance();
        }
        AmazonS3Client client = new AmazonS3Client(credentials);
        if (s3Endpoint != null) {
            client.setEndpoint(s3Endpoint);
        }
        return client;
    }

    /**
     * The chunk's file path is an S3 path; the download lands in localDir under the path's
     * basename. call sets success, which callers read after invokeAll returns.
     */
    public static class DownloadChunkTask implements Callable<Boolean> {
        public MetricProtos.FileChunk chunk;
        public boolean success;
        public String localFile;
        S3Path s3Path;
        AmazonS3Client s3;

        DownloadChunkTask(AmazonS3Client s3, MetricProtos.FileChunk chunk, String localDir) {
            this.s3 = s3;
            this.chunk = chunk;
            this.s3Path = S3Path.parse(chunk.getFilePath());
            this.success = false;
            this.localFile = MetricsUtil.combinePath(localDir, s3Path.basename);
        }

        @Override
        public Boolean call() {
            try {
                success = download(s3, s3Path.path, localFile);
                return success;
            } catch (Exception e) {
                logger.info("DownloadChunkTask {} exception {}", s3Path.path, e);
                return false;
            }
        }
    }

    static class DaemonThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }
    }

}
