/*
 * Serves chart data as Google Visualization DataTables built from metrics held by a MetricsEngine.
 * Each request is parsed into a DataOption, which selects one of three builders: an error
 * breakdown, a single series, or several series with one column per key. Series values come from
 * DataMap as TreeMaps keyed by millisecond timestamps, so rows come out in ascending time order,
 * and each timestamp becomes a DateTimeValue in the first column. If adding a cell throws a
 * TypeMismatchException, it is logged and the table is returned with the rows added before it.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos;

import com.google.visualization.datasource.DataSourceServlet;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.ColumnDescription;
import com.google.visualization.datasource.datatable.DataTable;
import com.google.visualization.datasource.datatable.TableRow;
import com.google.visualization.datasource.datatable.value.DateTimeValue;
import com.google.visualization.datasource.datatable.value.NumberValue;
import com.google.visualization.datasource.datatable.value.ValueType;
import com.google.visualization.datasource.query.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map.Entry;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChartServlet extends DataSourceServlet {
    static final Logger logger = LoggerFactory.getLogger(ChartServlet.class);
    static final Random rand = new Random(); 
    
    /**
     * Source of metric records; each builder passes it to DataMap rather than reading it directly.
     */
    MetricsEngine engine;
    public ChartServlet(MetricsEngine engine)
    {
        this.engine = engine;    
    }
    
    /**
     * The EMAP chart type is checked first, so an error-map request gets the error table even when
     * the single flag is also set.
     */
    @Override
    public DataTable generateDataTable(
            Query query, HttpServletRequest request) {
        DataTable result = null;

        DataOption option = new DataOption(request);
        if (option.type == DataOption.ChartType.EMAP) {
            result = getErrorTableSingle(option);
        } else if (option.single) {
            result = getDataTableSingle(option);
        } else {
            result = getDataTableMultiple(option);
        }
        return result;
    }

    /**
     * Builds a two-column table of time and the series named by option.id, one row per timestamp
     * from DataMap; an empty map yields the column headers with no rows.
     */
    public DataTable getDataTableSingle(DataOption option) {
        logger.info("getDataTableSingle for {}", option.params);
        
        DataTable data = new DataTable();

        // Fill the data table.
        ArrayList<ColumnDescription> cd = new ArrayList<ColumnDescription>();  
        cd.add(new ColumnDescription("time", ValueType.DATETIME, "time"));
        cd.add(new ColumnDescription(option.id, ValueType.NUMBER, option.id)); 
        data.addColumns(cd);
        
        TreeMap<Long, Double> dataMap = DataMap.getDataMapSingle(engine, option);
        try {
            for( Entry<Long, Double> e : dataMap.entrySet() ) {
                TableRow row = new TableRow();
                row.addCell(GetDateTimeValue(e.getKey()));
                row.addCell(e.getValue());
                data.addRow(row);
            }
            logger.info("getDataTableSingle with {} rows", dataMap.size());            
        } catch (TypeMismatchException e) {
            logger.info("getDataTableSingle {}", e);
        }

        return data;
    }

    /**
     * Makes two passes over the stream records for option.key. The first counts error strings
     * through ErrorMap and keeps up to three of the most frequent. The second turns each
     * aggregated value into one row holding a count per top error plus an Others count.
     */
    public DataTable getErrorTableSingle(DataOption option) {
        logger.info("getErrorTableSingle for {}", option.params);
        TreeMap<Long, int[]> dataMap = new TreeMap<Long, int[]>();
        Vector<MetricProtos.EmrMetricRecord> records = DataMap.getStreamRecords(engine, option.key);
        ErrorMap emap = new ErrorMap();
        for( MetricProtos.EmrMetricRecord record : records ) {
            emap.add(record);
        }
        List<Entry<String, Integer>> top = emap.getTop(3);
        // n can be below three when fewer distinct errors exist, and both the column list and each
        // row's array shrink to match.
        int n = top.size();
        for( MetricProtos.EmrMetricRecord record : records ) {
            for( MetricProtos.EmrMetricAggregatedValue value : record.getValuesExList()) {
                long time = value.getStop();
                // Only the first value seen for a stop time is kept; later values with the same
                // timestamp are skipped, not added.
                if (dataMap.containsKey(time)) {
                    continue;
                } 
                
                // One count per top error, plus the remaining errors in the last slot.
                int[] val = new int[n + 1];
                Arrays.fill(val, 0);
                // sum starts at the total error count and loses each top error's count, leaving
                // the rest for Others. For example, with 10 errors, where A=4 is a top error and
                // B=3 is not, val[0]=4 and Others gets 6.
                int sum = value.getNumError();
                for (MetricProtos.EmrMetricErrorItem e : value.getErrorsList()) {
                    int index = -1;
                    for (int i = 0; i < top.size(); ++i) {
                        if (e.getError().equals(top.get(i).getKey())) {
                            index = i;
                            sum -= e.getCount();
                            break;
                        }
                    }
                    if (index >= 0) {
                        val[index] = e.getCount();
                    }
                }
                // A remainder of zero or below leaves the Others slot at 0.
                if (sum > 0) {
                    val[n] = sum;
                }                
                dataMap.put(time, val);
            }
        }
        

        // Fill the data table.
        DataTable data = new DataTable();
        ArrayList<ColumnDescription> cd = new ArrayList<ColumnDescription>();  
        cd.add(new ColumnDescription("time", ValueType.DATETIME, "time"));
        for (Entry<String, Integer> e : top) {
            cd.add(new ColumnDescription(e.getKey(), ValueType.NUMBER, e.getKey())); 
        }
        // Others is always the last column, which lines up with slot n of each row array.
        cd.add(new ColumnDescription("Others", ValueType.NUMBER, "Others")); 
        data.addColumns(cd);
        
        try {
            for( Entry<Long, int[]> e : dataMap.entrySet() ) {
                TableRow row = new TableRow();
                row.addCell(GetDateTimeValue(e.getKey()));
                int[] val = e.getValue();
                for (int i = 0; i < n+1; ++i) {
                    row.addCell(val[i]);
                }
                data.addRow(row);
            }
            logger.info("getErrorTableSingle with {} rows", dataMap.size());            
        } catch (TypeMismatchException e) {
            logger.info("getErrorTableSingle {}", e);
        }

        return data;
    }
    
    /**
     * Adds one numeric column per key, using its instance id as both id and label. Each
     * timestamp's inner map is keyed by column index, and a column with no entry at that time is
     * either filled or left null.
     */
    public DataTable getDataTableMultiple(DataOption option) {
        logger.info("getDataTableMultiple for {}", option.params);
        DataTable data = new DataTable();

        // Fill the data table.
        ArrayList<ColumnDescription> cd = new ArrayList<ColumnDescription>();  
        cd.add(new ColumnDescription("time", ValueType.DATETIME, "time"));
        for(int i = 0; i < option.keys.size(); ++i) {
            cd.add(
                    new ColumnDescription(option.keys.get(i).getInstanceId(),
                                          ValueType.NUMBER,
                                          option.keys.get(i).getInstanceId()));
        }
        data.addColumns(cd);
        
        TreeMap<Long, TreeMap<Integer, Double>> dataMap = DataMap.getDataMapMultiple(engine, option);
        // Holds the most recent value seen in each column so that gaps can be carried forward.
        double[] lastValue = new double[10];
        for (int i = 0; i < 10; ++i) {
            lastValue[i] = 0.0;
        }
        try {
             for( Entry<Long, TreeMap<Integer, Double>> e : dataMap.entrySet() ) {
                long time = e.getKey();
                TreeMap<Integer, Double> values = e.getValue(); 
                
                TableRow row = new TableRow();
                row.addCell(GetDateTimeValue(time));
                for(int i = 0; i < option.keys.size(); ++i) {
                    if (values.containsKey(i)) {
                        row.addCell(values.get(i));
                        lastValue[i] = values.get(i);
                    } else {
                        // When option.key has interval 0, a missing value repeats the column's
                        // last value, so 5 at t1 and nothing at t2 gives 5 at t2. A last value of
                        // 0.0, or any nonzero interval, gives a null cell instead, which leaves a
                        // gap.
                        if (option.key.getInterval() == 0 && lastValue[i] != 0.0) {
                        row.addCell(lastValue[i]);
                        } else {
                            row.addCell(NumberValue.getNullValue());
                        }
                    }
                }
                data.addRow(row);
            }
            logger.info("getDataTableMultiple with {} rows", dataMap.size());            
        } catch (TypeMismatchException e) {
            logger.info("getDataTableMultiple {}", e);
        }

        return data;
    }
    
    /**
     * Splits epoch milliseconds into calendar fields in the JVM's default time zone and passes
     * Calendar's zero-based month straight through.
     */
    public static DateTimeValue GetDateTimeValue(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return new DateTimeValue(c.get(Calendar.YEAR),
                                            c.get(Calendar.MONTH), 
                                            c.get(Calendar.DAY_OF_MONTH),
                                            c.get(Calendar.HOUR_OF_DAY),
                                            c.get(Calendar.MINUTE),
                                            c.get(Calendar.SECOND),
                                            c.get(Calendar.MILLISECOND));
    }
    
}
