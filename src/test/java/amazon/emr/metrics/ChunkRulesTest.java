package amazon.emr.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import amazon.emr.MetricProtos.FileChunk;

import java.util.HashMap;
import java.util.Vector;

import org.junit.Test;

/** The rules of file chunks: merging ranges of one file, compacting runs on S3, their times. */
public class ChunkRulesTest {
  static FileChunk chunk(String path, long begin, long end, long minTime, long maxTime) {
    return FileChunk.newBuilder().setFilePath(path).setBegin(begin).setEnd(end)
        .setMinTime(minTime).setMaxTime(maxTime).build();
  }

  static Vector<FileChunk> chunks(FileChunk... chunks) {
    Vector<FileChunk> v = new Vector<FileChunk>();
    for (FileChunk c : chunks) {
      v.add(c);
    }
    return v;
  }

  @Test
  public void mergeChunksJoinsContiguousRangesOfEachFile() {
    Vector<FileChunk> merged = ChunkUtil.mergeChunks(chunks(chunk("a", 0, 100, 5, 9), chunk("b", 0, 10, 1, 2),
        chunk("a", 100, 250, 3, 12), chunk("c", 0, 10, 1, 1), chunk("c", 20, 30, 2, 2)));
    HashMap<String, Vector<FileChunk>> byPath = new HashMap<String, Vector<FileChunk>>();
    for (FileChunk c : merged) {
      byPath.computeIfAbsent(c.getFilePath(), k -> new Vector<FileChunk>()).add(c);
    }
    assertEquals(1, byPath.get("a").size());
    FileChunk a = byPath.get("a").get(0);
    assertEquals(0, a.getBegin());
    assertEquals(250, a.getEnd());
    assertEquals(3, a.getMinTime());
    assertEquals(12, a.getMaxTime());
    assertEquals(chunk("b", 0, 10, 1, 2), byPath.get("b").get(0));
    // a gap keeps both ranges as they are
    assertEquals(chunks(chunk("c", 0, 10, 1, 1), chunk("c", 20, 30, 2, 2)), byPath.get("c"));

    Vector<FileChunk> one = chunks(chunk("a", 0, 1, 0, 0));
    assertSame(one, ChunkUtil.mergeChunks(one));
  }

  /** Chunks of the given sizes in MB, one after another in a stream. */
  static Vector<FileChunk> sized(int... megabytes) {
    Vector<FileChunk> v = new Vector<FileChunk>();
    long end = 0;
    for (int mb : megabytes) {
      v.add(chunk("s3://b/d/chunk_" + v.size() + ".bin", end, end + mb * 1048576L, 0, 0));
      end += mb * 1048576L;
    }
    return v;
  }

  static String burst(Vector<FileChunk> chunks) {
    S3ChunkOutputStream.ChunkBurst b = S3ChunkOutputStream.ChunkBurst.computeMergeChunkBurst(chunks);
    return b == null ? null : String.format("[%d,%d) %d", b.begin, b.end, b.count);
  }

  @Test
  public void chunkBurstChoosesRunsOfSmallChunksToCompact() {
    int[] tenSmall = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    // eight or more small chunks followed by a large one
    assertEquals("[1,11) 10", burst(sized(40, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 40, 1)));
    // a run that is still growing at the end of the stream waits...
    assertNull(burst(sized(tenSmall)));
    assertNull(burst(sized(40, 1, 1, 1, 1, 1, 1, 1, 40)));
    // ...unless it has reached 32 MB, or 128 chunks
    assertEquals("[0,2) 2", burst(sized(20, 20)));
    int[] many = new int[130];
    java.util.Arrays.fill(many, 0);
    many[0] = 40;
    assertEquals("[1,130) 129", burst(sized(many)));
    // a run stops before it would pass 64 MB
    assertEquals("[0,3) 3", burst(sized(30, 30, 4, 30)));
  }

  @Test
  public void chunkTimesSpanOverlappingChunks() {
    Vector<FileChunk> overlapping = chunks(chunk("a", 0, 1, 100, 300), chunk("a", 1, 2, 250, 600),
        chunk("a", 2, 3, 120, 200));
    assertEquals(600, S3ChunkOutputStream.getMaxTime(overlapping));
    assertEquals(100, S3ChunkOutputStream.getMinTime(overlapping));
  }
}
