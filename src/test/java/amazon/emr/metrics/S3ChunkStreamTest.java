package amazon.emr.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** metrics-server --s3test writes and follows a chunk stream on S3. */
public class S3ChunkStreamTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void everyRecordArrivesInOrder() throws Exception {
    Command c = Command.run("--s3test");
    assertEquals(c.err, 0, c.exitCode);
    assertTrue(c.err.contains("TestS3ChunkStream finished"));
  }

  /** A reader polls the index: each poll that finds its copy up to date gives the connection back. */
  @Test
  public void pollsOfAnUpToDateIndexHoldNoConnection() throws Exception {
    AmazonS3Client s3 = ChunkUtil.createS3Client();
    s3.putObject("example-bucket", "pollTest/chunk_index.bin", "index");
    String local = new File(tmp.getRoot(), "chunk_index.bin").getPath();
    assertTrue(ChunkUtil.download(s3, "s3://example-bucket/pollTest/chunk_index.bin", local));
    new File(local).setLastModified(System.currentTimeMillis() + 60000);
    // more polls than the client's 50 pooled connections
    for (int i = 0; i < 60; i++) {
      assertTrue(ChunkUtil.download(s3, "s3://example-bucket/pollTest/chunk_index.bin", local));
    }
  }
}
