package amazon.emr.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J9: metrics-server --s3test writes and follows a chunk stream on S3. */
public class S3ChunkStreamTest {
  @Test
  public void everyRecordArrivesInOrder() throws Exception {
    Command c = Command.run("--s3test");
    assertEquals(c.err, 0, c.exitCode);
    assertTrue(c.err.contains("TestS3ChunkStream finished"));
  }
}
