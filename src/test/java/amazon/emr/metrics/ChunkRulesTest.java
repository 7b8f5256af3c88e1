package amazon.emr.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import amazon.emr.MetricProtos.FileChunk;

import java.util.HashMap;
import java.util.Vector;

import org.junit.Test;

/** The rules of file chunks: merging ranges of one file. */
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
}
