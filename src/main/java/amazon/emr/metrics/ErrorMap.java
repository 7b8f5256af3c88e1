/*
 * Counts occurrences of each distinct error string and keeps a running total, filled from error
 * items or from whole metric records. export writes the counts, largest first, into an
 * aggregated-value builder, caps the distinct entries and folds the rest into "others". getTop
 * returns the largest counts. Both rely on getSortedList, which sorts a copy of the map's entries.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ErrorMap {
	
	static final Logger logger = LoggerFactory.getLogger(ErrorMap.class);
	
	/**
	 * With the check in export, at most 31 named errors are written before the rest is folded.
	 */
	static final int MaxDistinctErrorCount = 32;

	// error -> occurrence count
	HashMap<String, Integer> errorMap;
	/**
	 * Sum of every count added, including counts that export later folds into "others".
	 */
	int totalCount = 0;
	
	public ErrorMap() {
		errorMap = new HashMap<String, Integer>();
		totalCount = 0;
	}
	
	public ErrorMap(List<MetricProtos.EmrMetricErrorItem> items) {
		errorMap = new HashMap<String, Integer>();
		totalCount = 0;
		add(items);
	}
	
	public int getTotalCount() {
		return totalCount;
	}
	
	/**
	 * Adds to both the total and the error's entry; an error seen for the first time starts at
	 * count.
	 */
	public void add(String error, int count) {
		totalCount += count;
		Integer old = errorMap.get(error);
		errorMap.put(error, old == null ? count : old + count);
	}
	
	public void add(List<MetricProtos.EmrMetricErrorItem> items) {
		for (MetricProtos.EmrMetricErrorItem e : items) {
			add(e.getError(), e.getCount());
		}
	}
	
	/**
	 * Each raw value that has an error counts once. Aggregated values' error lists are merged only
	 * when the record has no raw values, so they are ignored if the record also has raw values.
	 */
	public void add(MetricProtos.EmrMetricRecord rec) {
		if (rec.getValuesCount() > 0) {
			for (MetricProtos.EmrMetricRawValue v : rec.getValuesList()) {
				if (!v.hasError()) {
					continue;
				}
				add(v.getError(), 1);
			} // each raw value
		} else {
			for (MetricProtos.EmrMetricAggregatedValue v : rec.getValuesExList()) {
				add(v.getErrorsList());
			} // each values-ex
		} // if raw or aggregated
	}
	
	/**
	 * Example: 40 distinct errors give 31 named items and one "others" item holding the sum of the
	 * 9 smallest counts. Nothing is written for an empty map.
	 */
	public void export(MetricProtos.EmrMetricAggregatedValue.Builder ab) {
		if (errorMap.size() == 0) {
			return;
		}
		int i = 0;
		int others = 0;
		for (Map.Entry<String, Integer> e: getSortedList()) {
			i++;
			if (i < MaxDistinctErrorCount) {
				MetricProtos.EmrMetricErrorItem.Builder ei = 
						MetricProtos.EmrMetricErrorItem.newBuilder();
				ei.setError(e.getKey());
				ei.setCount(e.getValue());
				ab.addErrors(ei);
			} else if (i >= MaxDistinctErrorCount) {
				others += e.getValue();
			}
		}
		if (others > 0) {
			MetricProtos.EmrMetricErrorItem.Builder ei = 
					MetricProtos.EmrMetricErrorItem.newBuilder();
			ei.setError("others");
			ei.setCount(others);
			ab.addErrors(ei);
		}
	}

	/**
	 * A topCount below 1 means 10. Extras are removed from the tail of the descending list, so the
	 * largest counts remain.
	 */
	public List<Map.Entry<String, Integer>> getTop(int topCount) {
		if (topCount < 1) {
			topCount = 10;
		}
		List<Map.Entry<String, Integer>> sorted = getSortedList();
		if (sorted.size() <= topCount) {
			return sorted;
		} else {
			while (sorted.size() > topCount) {
				sorted.remove(topCount);
			}
			return sorted;
		}
	}
	
	private List<Map.Entry<String, Integer>> getSortedList() {
		List<Map.Entry<String, Integer>> sorted = 
				new Vector<Map.Entry<String, Integer>>();
		sorted.addAll(errorMap.entrySet());
		// Sorts by count, descending; ties keep the HashMap's iteration order because
		// Collections.sort is stable.
		Collections.sort(sorted, new Comparator<Map.Entry<String, Integer>>() {
			@Override
			public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
				return o2.getValue() - o1.getValue(); 
			}
		});
		return sorted;
	}
	
}
