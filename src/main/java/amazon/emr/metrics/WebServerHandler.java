/*
 * Serves a browser view of collected metrics through Jetty. handle routes each request by path
 * prefix to one of three outputs: a plain-text table page, a chart-data servlet, or an HTML index
 * page. Request parameters are parsed into a DataOption, which selects the instances, process,
 * key, interval and value type to show. The index page embeds a Google visualization chart that
 * fetches chart?params and an iframe that loads raw?params, so each index load brings two more
 * requests back through this handler. Data comes from the MetricsEngine's per-instance and
 * per-process processors and from the DataMap and IntervalAggregator helpers.
 */
package amazon.emr.metrics;

import amazon.emr.MetricProtos.EmrMetricAggregatedValue;
import amazon.emr.MetricProtos.EmrMetricKey;
import amazon.emr.MetricProtos.EmrMetricRawValue;
import amazon.emr.MetricProtos.EmrMetricRecord;
import amazon.emr.metrics.DataOption.ChartType;

import com.ibm.icu.text.DecimalFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServerHandler extends AbstractHandler {
    
    static final Logger logger = LoggerFactory.getLogger(WebServerHandler.class);

    MetricsEngine engine;
    /**
     * Used to tag the master's checkbox with "(M)" and to move it to the top of the instance list.
     */
    String masterInstanceId;
    String jobflowId;
    /**
     * Read once at construction and appended to the head of every index page.
     */
    String supportingScripts;
    ChartServlet chartServlet;
    
    /**
     * Copies the two ids from the engine's config and loads the script resource once; an
     * IOException from that load makes construction fail.
     */
    WebServerHandler(MetricsEngine engine) throws IOException {
        this.engine = engine;
        this.masterInstanceId = engine.config.masterInstanceId;
        this.jobflowId = engine.config.jobFlowId;
        supportingScripts = loadSupportingScripts();
        chartServlet = new ChartServlet(engine);
    }

    public void handle(String target,
            Request baseRequest,
            HttpServletRequest request,
            HttpServletResponse response) 
                    throws IOException, ServletException {

        // Favicon requests are neither logged nor given a body.
        if (!target.startsWith("/favicon")) {
            logger.info("handle {}?{}", target, request.getQueryString());
        }
        
        if (!target.startsWith("/favicon")) {
            // Matching is by prefix, so any path not starting with "/raw" or "/chart" falls
            // through to the index page.
            if (target.startsWith("/raw")) {
                response.setContentType("text/html;charset=utf-8");
                response.setStatus(HttpServletResponse.SC_OK);
                DataOption opt = new DataOption(request);
                response.getWriter().write(formatRawData(opt));
            } else if (target.startsWith("/chart")) {
                // The chart servlet writes its own content type and status.
                chartServlet.service(request, response);
            } else {
                response.setContentType("text/html;charset=utf-8");
                response.setStatus(HttpServletResponse.SC_OK);
                DataOption opt = new DataOption(request);
                response.getWriter().write(formatHTML(opt));
            }
        }
        // Set in every branch, favicon included, so Jetty does not pass the request on to other
        // handlers.
        baseRequest.setHandled(true);
    }
    
    String formatRawData(DataOption opt) {
        StringBuilder sb = new StringBuilder(10240);
        sb.append("<html xmlns='http://www.w3.org/1999/xhtml'> \n");
        sb.append("<head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"></head>\n");           

        sb.append("<body><pre>\n");
        // opt.single picks a per-record dump of one stream; otherwise a timestamp-by-column table
        // across several ids is written.
        if (opt.single) {
            formatRawDataSingle(sb, opt);
        } else {
            formatRawDataMultiple(sb, opt);
        }
        sb.append("</pre></body>\n");
        sb.append("</html>\n");
        return sb.toString();
    }
    
    
    String formatHTML(DataOption opt) {
        StringBuilder sb = new StringBuilder(4096);
        sb.append("<html xmlns='http://www.w3.org/1999/xhtml'>\n");
        
        formatHeader(sb, opt);
        formatBody(sb, opt);  
        
        sb.append("</html>\n");
        return sb.toString();
    }
    
    void formatHeader(StringBuilder sb, DataOption opt) {
        sb.append("<head>\n");
        sb.append("  <meta http-equiv='content-type' content='text/html; charset=utf-8'/>\n");
        sb.append("  <title>EMR Metrics Server</title>\n");
        // The chart script goes before supportingScripts inside the head.
        formatChartScript(sb, opt);
        sb.append(supportingScripts);
        sb.append("</head>\n");
    }
    
    void formatBody(StringBuilder sb, DataOption opt) {
        sb.append("<body BGCOLOR=\"#FDF5E6\">\n");
        sb.append(String.format("  <h1 ALIGN=CENTER>EMR metrics server for Job Flow %s</h1>\n", jobflowId));
        sb.append("  <table border=\"0\">\n");
        sb.append("  <tr>\n");
        sb.append("    <th>EC2 Instance</th>\n");
        sb.append("    <th>Metrics Keys</th>\n");
        sb.append("    <th>Metrics Charts</th>\n");
        sb.append("    </tr>\n");
        sb.append("    <tr>\n");
        sb.append("      <td>");
        formatInstanceProcessSelection(sb, opt);
        sb.append("      </td>");
        sb.append("      <td>");
        // Both later loops walk this same list, one line per key separated by br, so each display
        // name lines up with its row of links.
        List<String> keys = getSortedKeys(opt);
        for (String key: keys) {
            sb.append(String.format("      %s<br>\n", escapeHtml(getShorterDisplayKey(key))));
        }
        sb.append("      </td>");
        sb.append("      <td>");
        for (String key: keys) {
            formatKey(sb, opt, key);
            sb.append("<br>\n");
        }
        sb.append("      </td>\n");
        sb.append("    </tr>\n");
        sb.append("    </tr>\n");
        sb.append("  </table>\n");

        sb.append("  <p></p>\n");
        sb.append("  <div id='visualization' style='height: 400px; width: 1200px;'></div>\n");
        sb.append("    <p></p><iframe id=\"iframeid\" frameBorder=\"0\" scroll=\"no\" onLoad=\"autoResize('iframeid');\" ");
        // Reuses the current query string so the iframe shows the raw text for the same selection.
        sb.append(String.format("src=\"raw?%s\"></iframe>\n", escapeHtml(opt.params)));
        
        sb.append("</body>\n");
    }

    /**
     * Instance checkboxes are pre-checked from opt.hasInstance, and the process radio matching
     * opt.key's process is pre-checked. Neither form has an action; submission goes through the
     * page's onSubmit script function.
     */
    void formatInstanceProcessSelection(StringBuilder sb, DataOption opt) {
        List<String> instances = getSortedInstanceList();
        List<String> processes = getSortedProcessList(opt);
        
        sb.append("<form id=\"InstanceSelector\">\n");
        for (String instance: instances) {
            boolean isMaster = instance.equals(this.masterInstanceId);
            sb.append(String.format("  <input type=checkbox name=\"instance\" value=\"%s\" %s>%s%s<br>\n", 
                    escapeHtml(instance), opt.hasInstance(instance) ? "checked" : "", 
                    escapeHtml(instance), isMaster ? " (M)" : ""));
        }
        sb.append("</form>\n");

        sb.append("<b>Processes:</b> <br>\n");
        sb.append("<form id=\"ProcessSelector\">\n");
        for (String process: processes) {
            sb.append(String.format("  <input type=radio name=\"process\" value=\"%s\" %s>%s<br>\n", 
                    escapeHtml(process), opt.key.getProcess().equals(process)? "checked" : "", escapeHtml(process)));
        }
        sb.append("</form>\n");
        sb.append("<input type=button value=\"Submit\" onclick=\"onSubmit();\">\n");
    }
    
    String loadSupportingScripts() throws IOException {
        return MetricsUtil.extractMetricsJarFileAsString("supportingScripts.js");
    }
    
    /**
     * Writes one "raw" link (interval 0, type avg), then for each interval of 10, 60 and 300 one
     * link per entry of DataOption.typestrs. With N types, that is 1 + 3N links per key.
     */
    void formatKey(StringBuilder sb, DataOption opt, String key) {
        sb.append(String.format(" <a href=\"index?%s\">raw</a> ", escapeHtml(formatParams(opt, key, 0, "avg"))));
        for (int interval: new int[] {10, 60, 300}) {
            sb.append(String.format("<span> %d: ", interval));
            for (String type: DataOption.typestrs) {
                sb.append(String.format("<a href=\"index?%s\">%s</a> ", 
                        escapeHtml(formatParams(opt, key, interval, type)), escapeHtml(type)));
            }
        }
    }
    
    /**
     * Starts from a copy of opt.key, so instance and process are kept and only key and interval
     * change. For interval 60 and type "avg" the result is "id=<stream id>&t=avg" followed by
     * whatever getExtraIdsParam adds.
     */
    String formatParams(DataOption opt, String key, int interval, String type) {
        EmrMetricKey.Builder builder = opt.key.toBuilder();
        builder.setKey(key);
        builder.setInterval(interval);
        
        return String.format("id=%s&t=%s%s", 
                MetricsUtil.getStreamId(builder.build()),
                type, opt.getExtraIdsParam());
    }
    
    /**
     * Writes a summary line aggregated over all records of the stream, then one row per aggregated
     * value and one per raw value, numbered in order. Values are padded by the "0000000000.0"
     * pattern, so 5.0 prints as "0000000005.0".
     */
    void formatRawDataSingle(StringBuilder sb, DataOption opt) {
        DecimalFormat f = new DecimalFormat("0000000000.0");
        // Zero means no row has been written yet, so the first row's tdiff is 0 and each later row
        // shows the gap from the row before.
        long last_millis = 0;
        Vector<EmrMetricRecord> records = DataMap.getStreamRecords(engine, opt.key); 
        EmrMetricAggregatedValue agg = IntervalAggregator.aggregateRecords(records);
        
        sb.append(String.format("Total duration:%d avg:%s ct:%d t90:%s sum:%s er:%d\n", 
                agg.getStop()-agg.getStart(), 
                f.format(agg.getAverage()), 
                agg.getCount(), 
                f.format(agg.getTp90()), 
                f.format(agg.getSum()), agg.getNumError()));

        int idx = 0;
        sb.append(String.format("%5s %26s %7s %6s %12s record\n", "idx", "timestamp", "tdiff", 
                "count", "value"));
        
        for (EmrMetricRecord record: records) {
            // Shared by both inner loops, so a record's stream id appears only on its first
            // printed row, whether that row is aggregated or raw.
            boolean first = true;
            for (EmrMetricAggregatedValue value: record.getValuesExList()) {
                // Skipped rows do not advance idx, so numbering stays continuous in error-map
                // mode.
                if (opt.type == ChartType.EMAP && value.getNumError() == 0) continue; // skip non-error data for error maps 
                idx++;
                if (last_millis == 0) last_millis = value.getStart();
                String valueStr = "";

                if (opt.type != ChartType.EMAP) {
                    double num = DataMap.getNumericalValue(value, opt.type);
                    valueStr = String.format("%6d %s", value.getCount(), f.format(num));
                } else {
                    // Shows the error total, then the count and text of the first error entry
                    // only.
                    valueStr = String.format("%6d %3d:%s", value.getNumError(), 
                            value.getErrors(0).getCount(),
                            value.getErrors(0).getError());
                }
                
                // Escaped as a whole because error text and stream ids come from the nodes.
                sb.append(escapeHtml(String.format("%5d %s %7d %s %s\n", idx, 
                        MetricsUtil.getTimeStr(value.getStart()),
                        value.getStart() - last_millis,
                        valueStr, first?MetricsUtil.getStreamId(record.getKey()):"")));
                last_millis = value.getStart();
                first = false;
            }
            
            // second nested-for loop for raw values
            for (EmrMetricRawValue value: record.getValuesList()) {
                // In error-map mode only raw samples carrying an error are listed.
                if (opt.type == ChartType.EMAP && !value.hasError()) continue;
                idx++;
                if (last_millis == 0) last_millis = value.getTime();
                
                String valueStr = "";
                if (opt.type == ChartType.EMAP) {
                    valueStr = value.getError();
                } else {
                    valueStr = String.format("%d", value.getValue());
                }
                // The count column is a fixed "1" because each raw value is a single sample.
                sb.append(escapeHtml(String.format("%5d %s %7s %6s %10s %s\n", idx, 
                        MetricsUtil.getTimeStr(value.getTime()),
                        value.getTime() - last_millis,
                        "1", valueStr,
                        first?MetricsUtil.getStreamId(record.getKey()):"")));
                last_millis = value.getTime();
                first = false;
            }
        }
    }

    /**
     * Rows are the timestamps of the TreeMap in ascending order; the inner map is keyed by column
     * index into opt.ids. A missing index leaves that cell blank, so with two ids and a row
     * holding only {1: 5.0}, the first column is empty and the second shows "0000000005.0".
     */
    void formatRawDataMultiple(StringBuilder sb, DataOption opt) {
        logger.info("getRawDataOutput {}", opt.params);
        DecimalFormat f = new DecimalFormat("0000000000.0");
        long last_millis = 0;
        int idx = 0;

        TreeMap<Long, TreeMap<Integer, Double>> data = DataMap.getDataMapMultiple(engine, opt);
        String header  = String.format("%5s %26s %7s", "idx", "timestamp", "tdiff");
        for (int i = 0; i < opt.ids.size(); i++) {
            // One 12-wide column header per requested id, labelled by its instance id.
            header += String.format("%12s", opt.getInstanceId(i));
        }
        sb.append(escapeHtml(header));
        sb.append("\n");
        
        for (Map.Entry<Long, TreeMap<Integer, Double>> entry: data.entrySet()) {
            idx += 1;
            long millis = entry.getKey();
            if (last_millis == 0) last_millis = millis;
            TreeMap<Integer, Double> values = entry.getValue();

            String str = String.format("%5d %s %7d ", idx, 
                    MetricsUtil.getTimeStr(millis),
                    millis - last_millis);
            for (int i = 0; i < opt.ids.size(); i++) {
                String v = "";
                if (values.containsKey(i)) {
                    v = f.format(values.get(i));
                }
                str += String.format("%12s ", v);
            }

            // Not escaped: the row holds only numbers and time strings.
            sb.append(str);
            sb.append("\n");
            last_millis = millis;
        }
    }

    
    /**
     * Sorts a new list in natural order and leaves the caller's collection untouched.
     */
    public static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> c) {
        List<T> list = new ArrayList<T>(c);
        Collections.sort(list);
        return list;
    }
    
    /**
     * Emits a script that loads the Google JSAPI visualization module and draws a LineChart. Its
     * data source URL routes back to handle's "/chart" branch with the same parameters, and the
     * raw query string becomes the chart title.
     */
    void formatChartScript(StringBuilder sb, DataOption opt) {
        String jsonUrl = String.format("chart?%s", opt.params);
        sb.append("<script type=\"text/javascript\"\n");
        sb.append("  src='https://www.google.com/jsapi?autoload={\"modules\":[{\"name\":\"visualization\",\"version\":\"1\"}]}'>\n");
        sb.append("</script>\n");
        sb.append("<script type=\"text/javascript\">\n");
        sb.append("  google.setOnLoadCallback(drawVisualization);\n");
        sb.append("  function drawVisualization() {\n");
        sb.append("    var wrap = new google.visualization.ChartWrapper();\n");
        sb.append("    wrap.setChartType('LineChart');\n");
        // escapeJs because the value sits inside a single-quoted string in a script block.
        sb.append(String.format("    wrap.setDataSourceUrl('%s');\n", escapeJs(jsonUrl)));
        sb.append("    wrap.setContainerId('visualization');\n");
        sb.append(String.format("    wrap.setOptions({'title':'%s', 'legend':'bottom'});\n", escapeJs(opt.params)));
        sb.append("    wrap.draw();\n");
        sb.append("  }\n");
        sb.append("</script>\n");
    }

    // escapes request-supplied or node-reported text placed inside HTML content or attributes
    static String escapeHtml(String s) {
        // Null passes through; String.format then prints it as "null".
        if (s == null) return null;
        // The ampersand is replaced first so entities added by later replacements are not escaped
        // again: "<" becomes "&lt;", not "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    // escapes request-supplied text placed inside a single-quoted script string
    static String escapeJs(String s) {
        if (s == null) return null;
        // Backslash goes first so the backslashes added by later replacements are not doubled.
        // Angle brackets become \x3c and \x3e, so a "</script>" in the text cannot close the
        // block.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                .replace("<", "\\x3c").replace(">", "\\x3e")
                .replace("\n", "\\n").replace("\r", "\\r");
    }
    
    /**
     * Keys up to 24 characters are returned unchanged. A longer key with a dot after position 0
     * keeps only the uppercase ASCII letters before its first dot, plus everything from the dot
     * on. For example, "JvmMetricsCollector.heapUsedBytes" becomes "JMC.heapUsedBytes". The result
     * can still exceed 24 characters when the suffix is long. Other long keys are cut to 24
     * characters plus "...".
     */
    String getShorterDisplayKey(final String key) {
        if (key.length() <= 24) {
            return key;
        }
        int firstDot = key.indexOf('.');
        if (firstDot > 0) {
            // The first pass counts capitals so the second can fill an array of exactly that size.
            int nUpper = 0;
            for (int i = 0; i < firstDot; i++) {
                char ch = key.charAt(i);
                if (ch >= 'A' && ch <= 'Z') nUpper ++;
            }
            char[] chars = new char[nUpper];
            nUpper = 0;
            for (int i = 0; i < firstDot; i++) {
                char ch = key.charAt(i);
                if (ch >= 'A' && ch <= 'Z') chars[nUpper ++] = ch;
            }
            return String.valueOf(chars) + key.substring(firstDot);
        } else {
            return key.substring(0, 24)+"...";
        }
    }
    
    
    /**
     * Takes the union of the keys of every selected instance/process pair, skipping instances or
     * processes the engine does not know. The TreeSet removes duplicates, and the copy comes back
     * already sorted.
     */
    List<String> getSortedKeys(DataOption opt) {
        Set<String> keys = new TreeSet<String>();
        for (EmrMetricKey k: opt.keys) {
            InstanceProcessor instanceProcessor = engine.getInstanceProcessor(k.getInstanceId());
            if (instanceProcessor == null) continue;
            ProcessProcessor p = instanceProcessor.getProcessor(k.getProcess());
            if (p == null) continue;
            keys.addAll(p.getKeys());
        }
        return asSortedList(keys);
    }
    
    // put master instance first, and global last
    List<String> getSortedInstanceList() {
        // Moving the master to index 0 shifts only the entries before i, so the loop can continue
        // at i+1 without skipping anything.
        List<String> instances = asSortedList(engine.getInstanceIds());
        for (int i = 0; i < instances.size(); i++) {
            if (instances.get(i).equals(this.masterInstanceId) && i > 0) {
                instances.remove(i);
                instances.add(0, this.masterInstanceId);
            } else if (instances.get(i).equals("global")) {
                // The guard stops once "global" is already last, which keeps the loop from moving
                // it forever. For example, ["global","i-a","i-m"] with master "i-m" becomes
                // ["i-a","i-m","global"], then ["i-m","i-a","global"].
                if (i < instances.size() -1) {
                    instances.remove(i);
                    instances.add("global");
                    // look again at the instance that moved into place i
                    i--;
                }
            }
        }
        return instances;
    }

    /**
     * Takes the union of all process names of each selected instance the engine knows, sorted and
     * without duplicates.
     */
    List<String> getSortedProcessList(DataOption opt) {
        Set<String> processes = new TreeSet<String>();
        for (EmrMetricKey k: opt.keys) {
            InstanceProcessor instanceProcessor = engine.getInstanceProcessor(k.getInstanceId());
            if (instanceProcessor == null) continue;
            processes.addAll(instanceProcessor.getProcesses());
        }
        return asSortedList(processes);
    }
    
}
