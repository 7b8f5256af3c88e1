/*
 * Checks how DataOption turns request parameters into its stream ids, keys, chart type and the
 * parameter string it echoes back. Requests are proxies that answer getParameter from a map, and
 * every test goes through the helper option.
 */
package amazon.emr.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import amazon.emr.metrics.DataOption.ChartType;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/** How a web request's id, id1.. and t become the streams and the chart type. */
public class DataOptionTest {
  /**
   * params are name/value pairs, and an odd count throws. The proxy answers getParameter from the
   * map and every other method with null.
   */
  static DataOption option(String... params) {
    Map<String, String> map = new HashMap<String, String>();
    for (int i = 0; i < params.length; i += 2) {
      map.put(params[i], params[i + 1]);
    }
    HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
        DataOptionTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
        (proxy, method, args) -> method.getName().equals("getParameter") ? map.get(args[0]) : null);
    return new DataOption(request);
  }

  @Test
  public void extraInstancesFollowThePrimaryStream() {
    // The primary stream is i-1:P:K:60. The extras id1..id6 are given as instance ids or full
    // stream ids, and id5 is absent.
    DataOption o = option("id", "i-1:P:K:60", "t", "sum5", "id1", "i-2", "id2", "i-1", "id3", "i-3:P:K:60",
        "id4", "i-4", "id6", "i-6");
    // i-1 twice, a full stream id and anything after the missing id5 are left out
    assertEquals("[i-1:P:K:60, i-2:P:K:60, i-4:P:K:60]", o.ids.toString());
    assertEquals("i-4", o.keys.get(2).getInstanceId());
    assertEquals(ChartType.SUM, o.type);
    assertFalse(o.single);
    // The echoed string carries the normalized type sum, and the kept extras are renumbered id1
    // and id2.
    assertEquals("id=i-1:P:K:60&t=sum&id1=i-2&id2=i-4", o.params);
    assertTrue(o.hasInstance("i-2"));
    assertEquals("i-2", o.getInstanceId(1));
  }

  @Test
  public void invalidIdGivesThisHostsDefaultStream() {
    // i-1:P:K has no interval, so it is rejected. The unknown type nope falls back to AVG.
    DataOption o = option("id", "i-1:P:K", "t", "nope");
    assertEquals(MetricsUtil.getInstanceId() + ":All:HeapMemoryUsage:10", o.id);
    assertEquals(10, o.key.getInterval());
    assertEquals(ChartType.AVG, o.type);
    assertTrue(o.single);
    // With no parameters at all, the id is defaultId.
    assertEquals(DataOption.defaultId, option().id);
  }

  @Test
  public void chartTypesParseAndPrintBack() {
    // Each pair is input and printed form. Synonyms such as errors and tp90 print in a short form,
    // and tp50 is not a type, so it prints avg.
    String[][] cases = {{"c", "ct"}, {"ct", "ct"}, {"tp90", "t90"}, {"t99", "t99"}, {"sum", "sum"},
        {"er", "er"}, {"errors", "er"}, {"em", "em"}, {"avg", "avg"}, {"tp50", "avg"}};
    for (String[] c : cases) {
      assertEquals(c[0], c[1], DataOption.getChartTypeStr(DataOption.parseChartType(c[0])));
    }
    assertEquals(ChartType.AVG, DataOption.parseChartType(null));
    // Every name in typestrs parses back to the type at its own ordinal.
    for (ChartType t : ChartType.values()) {
      assertEquals(t, DataOption.parseChartType(DataOption.typestrs[t.ordinal()]));
    }
  }
}
