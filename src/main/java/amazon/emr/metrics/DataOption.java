/*
 * Parses an HTTP request into the metric streams to chart and the chart type. The primary id comes
 * from "id", or a default for this host, and "id1" through "id9" add more instances, each mapped
 * onto the primary stream's process, key and interval. ids and keys stay parallel, with index 0
 * the primary. params is rebuilt from the final lists, so it reflects the default and any dropped
 * duplicates.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class DataOption {
	
	public static enum ChartType{AVG, COUNT, TP90, TP99, SUM, ERR, EMAP};
	
	public final String id;
	public final Vector<String> ids = new Vector<String>();
	public final MetricProtos.EmrMetricKey key;
	public final Vector<MetricProtos.EmrMetricKey> keys = new Vector<MetricProtos.EmrMetricKey>();
	public final ChartType type;
	public final String typeStr;
	public final boolean single;
	public final String params;
	
	/**
	 * Listed in ChartType declaration order; each entry matches what getChartTypeStr returns for
	 * that constant.
	 */
	public static final String[] typestrs = {"avg", "ct", "t90", "t99", "sum", "er", "em"};
	/**
	 * Four colon-separated parts: this host's instance id, the All process, a heap-memory key and
	 * interval 10.
	 */
	public static final String defaultId = MetricsUtil.getInstanceId() + ":All:HeapMemoryUsage:10";
	
	public DataOption(HttpServletRequest request) {
	    String requestedId = request.getParameter("id");
	    id = MetricsUtil.isValidId(requestedId) ? requestedId : defaultId;
	    key = MetricsUtil.getEmrMetricKeyFromId(id);
	    ids.add(id);
	    keys.add(key);
		type = parseChartType(request.getParameter("t"));
		typeStr = getChartTypeStr(type);
		int i, j;
		boolean duplicated;
		// Stops at the first missing idN, so id1, id2, id4 yields only id1 and id2; nine extras at
		// most.
		for (i = 1; i < 10; i++) {
			String extraId = request.getParameter(String.format("id%d", i));
			if (extraId == null) {
				break;
			}
			// only plain instance ids are accepted; full stream ids are ignored.
			if (extraId.indexOf(':') < 0) {
				duplicated = false;
				for (j = 0; j < keys.size(); j++) {
					// Checks the instance ids of all keys so far, including the primary, so naming
					// an instance twice adds nothing.
					if (keys.get(j).getInstanceId().equals(extraId)) {
						duplicated = true;
						break;
					}
				}
				if (!duplicated) {
					String streamId= MetricsUtil.getStreamId(
							extraId, key.getProcess(), key.getKey(), key.getInterval());
					ids.add(streamId);
					keys.add(MetricsUtil.getEmrMetricKeyFromId(streamId));
				}
			}
		}
		single = (ids.size() <= 1);
        // Must run last: it reads ids, typeStr and keys, all set above.
        params = getParams();
	}
	
	/**
	 * Count and percentile aliases need an exact match; sum, er and em need only the prefix. Null
	 * or anything else gives AVG, e.g. "sum5" gives SUM and "x" gives AVG.
	 */
	public static ChartType parseChartType(String t) {
		if (t == null) {
			return ChartType.AVG;
		} else if (t.equals("ct") || t.equals("c")) {
			return ChartType.COUNT;
		} else if (t.equals("t90") || t.equals("tp90")) {
			return ChartType.TP90;
		} else if (t.equals("t99") || t.equals("tp99")) {
			return ChartType.TP99;
		} else if (t.startsWith("sum")) {
			return ChartType.SUM;
		} else if (t.startsWith("er")) {
			return ChartType.ERR;
		} else if (t.startsWith("em")) {
			return ChartType.EMAP;
		} else {
			return ChartType.AVG;
		}
	}

	/**
	 * Inverse of parseChartType: passing the result back in returns the same constant, so the t
	 * value in params reproduces this chart type.
	 */
	public static String getChartTypeStr(ChartType t) {
		if (t == ChartType.AVG) {
			return "avg";
		} else if (t == ChartType.COUNT) {
			return "ct";
		} else if (t == ChartType.TP90) {
			return "t90";
		} else if (t == ChartType.TP99) {
			return "t99";
		} else if (t == ChartType.SUM) {
			return "sum";
		} else if (t == ChartType.ERR) {
			return "er";
		} else if (t == ChartType.EMAP) {
			return "em";
		} else {
			return "avg";
		}
	}
	
	/**
	 * Returns the text before the first colon, e.g. "i-1:All:K:10" gives "i-1"; an id with no
	 * colon, or one starting with a colon, is returned whole.
	 */
	public String getInstanceId(int index) {
		return ids.get(index).indexOf(':') <= 0
				? ids.get(index)
				: ids.get(index).substring(0, ids.get(index).indexOf(':'));
	}
	
	public boolean hasInstance(String instanceId) {
		for (MetricProtos.EmrMetricKey key: keys) {
			if (instanceId.equals(key.getInstanceId())) {
				return true;
			}
		}
		return false;
	}

	private String getParams() {
	    return String.format("id=%s&t=%s%s", ids.get(0), typeStr, getExtraIdsParam());
	}
	
	/**
	 * Renumbers extra instances from 1 in list order, so skipped duplicates leave no gaps, e.g.
	 * keys for a, b, c give "&id1=b&id2=c". Instance ids are written, not full stream ids,
	 * matching what the constructor accepts.
	 */
	public String getExtraIdsParam() {
		if (keys.size() <= 1) {
			return "";
		}
		String params = "";
		for (int i = 1; i < keys.size(); i++) {
			params += String.format("&id%d=%s", i, keys.get(i).getInstanceId());
		}
		return params;
	}
	
}
