package amazon.emr.metrics;

import amazon.emr.MetricProtos;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * ValueCountMap is a class that counts that count of occurrences for each value and error for aggregator use.
 * 
 * ValueCountMap's methods are *NOT* synchronized, it should be done by the caller.
 */
public class ValueCountMap {
  /** first and last time of the added values */
  long minTime = 0;
  long maxTime = 0;
  
  /** TreeMap<ValueInLong, CountOfOccurrenceApperance> */
  TreeMap<Long, Integer>values = new TreeMap<Long, Integer>();
  
  /** ErrorMap<Error, CountOfOccurrenceApperance> */ 
  ErrorMap errorMap = new ErrorMap();

  /** total count of values (not including error) */
  int totalValueCount = 0; 
  /** sum of the values */
  long sum = 0; 
  
  /**
   * add a raw value to the count map
   */
  public void add(MetricProtos.EmrMetricRawValue value) {
    if (minTime == 0 || minTime > value.getTime()) minTime = value.getTime();
    maxTime = Math.max(maxTime, value.getTime());
    
    if (value.hasValue()) {
      addValue(value.getValue(), 1);
      totalValueCount++;
      sum += value.getValue();
    }
    
    if (value.hasError()) {
      errorMap.add(value.getError(), 1);
    }
  }
  
  /**
   * add a aggregated value to count map
   */
  public void add(MetricProtos.EmrMetricAggregatedValue value) {
    if (minTime == 0 || minTime > value.getStart()) minTime = value.getStart();
    maxTime = Math.max(maxTime, value.getStop());
    
    if (value.getCount() > 0) {
      addValue((long)value.getAverage(), value.getCount());
      totalValueCount += value.getCount();
      sum += value.getSum();
    }
    
    if (value.getNumError() > 0) {
      errorMap.add(value.getErrorsList());
    }
  }
  
  /** add raw values to count map */
  public void addRawValues(Vector<MetricProtos.EmrMetricRawValue> values) {
    if (values == null)
      return;
    
    for (MetricProtos.EmrMetricRawValue value : values) {
      add(value);
    }
  }

  /** add aggregated values to count map */
  public void addAggValues(Vector<MetricProtos.EmrMetricAggregatedValue> values) {
    if (values == null)
      return;
    
    for (MetricProtos.EmrMetricAggregatedValue value : values) {
      add(value);
    }
  }

  /** add raw values to count map */
  public void addRawValues(List<MetricProtos.EmrMetricRawValue> values) {
    if (values == null)
      return;
    
    for (MetricProtos.EmrMetricRawValue value : values) {
      add(value);
    }
  }

  /** add aggregated values to count map */
  public void addAggValues(List<MetricProtos.EmrMetricAggregatedValue> values) {
    if (values == null)
      return;
    
    for (MetricProtos.EmrMetricAggregatedValue value : values) {
      add(value);
    }
  }
  
  /** add records to count map */
  public void addRecords(Vector<MetricProtos.EmrMetricRecord> records) {
    if (records == null)
      return;
    
    for (MetricProtos.EmrMetricRecord record : records) {
      addRawValues(record.getValuesList());
      addAggValues(record.getValuesExList());
    }
  }
  
  boolean isEmpty() {
    return totalValueCount == 0 && errorMap.getTotalCount() == 0;
  }
  
  public MetricProtos.EmrMetricAggregatedValue aggregate() {
    return aggregate(minTime, maxTime);
  }
  
  public MetricProtos.EmrMetricAggregatedValue aggregate(IntervalAggregator.TimeInterval ti) {
    return aggregate(ti.start, ti.stop);
  }
  
  public MetricProtos.EmrMetricAggregatedValue aggregate(long startTime, long stopTime) {
    MetricProtos.EmrMetricAggregatedValue.Builder resultBuilder = MetricProtos.EmrMetricAggregatedValue.newBuilder();
    
    resultBuilder.setCount(totalValueCount);
    resultBuilder.setStart(startTime);
    resultBuilder.setStop(stopTime);   
    if (totalValueCount > 0) {
      resultBuilder.setSum(sum);
      resultBuilder.setAverage((double) sum / totalValueCount);

      // Calculate 90th and 99th percentile
      int p90th = (int)Math.ceil(totalValueCount*0.9);
      p90th--; // For 0-based index
      int p99th = (int)Math.ceil(totalValueCount*0.99);
      p99th--; // For 0-based index
      boolean stop90 = false;

      Iterator<Map.Entry<Long, Integer>> itr = values.entrySet().iterator();
      Map.Entry<Long, Integer> entry = null;
      while (itr.hasNext()) {
        entry = itr.next();
        p90th -= entry.getValue();
        p99th -= entry.getValue();
        if ((p90th < 0) && !stop90) {
          resultBuilder.setTp90(entry.getKey());
          stop90 = true;
        }
        if (p99th < 0) {
          resultBuilder.setTp99(entry.getKey());
          break;
        }
      }      
    }
    
    if (errorMap != null) {
      errorMap.export(resultBuilder);
      resultBuilder.setNumError(errorMap.getTotalCount());
    }
    
    return resultBuilder.build();
  }
  
  private void addValue(long v, int count) {
    Integer c = values.get(v);
    values.put(v, (c == null) ? count : c + count);
  }
}
