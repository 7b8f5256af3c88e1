/*
 * Builds the metric server's settings in the constructor. It picks a root directory on HDFS or on
 * local disk and derives from it the raw and aggregated data directories and the state file paths.
 * It also normalizes the instance id, reads cluster identity from a JSON info file, and sets S3
 * locations keyed by the cluster id. The public instance fields are final and set once, while the
 * static flags and trace id list are shared by all instances and can be changed at runtime. The
 * nested JobFlow types give Gson the field layout to map that JSON onto.
 */
package amazon.emr.metrics;

import com.google.gson.Gson;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Stores some fixed config values for this metric server
public class MetricsConfig {
    static Logger logger = LoggerFactory.getLogger(MetricsConfig.class);
    public static final String configRoot = "/mnt/var/run/metrics-server/";
    public static final String configFile = configRoot + "emr-metrics.config";

    /**
     * Static and not final, so any code can flip these for every config instance in the process.
     */
    public static boolean disableMetricSaver = false;
    public static boolean disableEngineCycle = false;
    public static List<String> traceids = null;

    public final boolean hdfs;
    public final String rootDir;
    public final String rawDir;
    public final String aggDir;
    public final String rawChunkIndexFile;
    public final String aggChunkIndexFile;
    public final String engineStateFile;
    public final String s3UploadStateFile;

    public final String s3bucket;
    public final String s3root;
    public final String s3rawDir;
    public final String s3aggDir;
    public final String s3uploaderScratchDir;
    
    public final String enableMetricsFile;

    public final int saverPeriodSec = 60;
    public final int systemMetricsPublishPeriodSec = 10;

    // Wait time for late arrival
    public final int LateArrivalWaitPeriodMilliSec = 120000;
    public final String instanceId;
    public final String jobFlowId;
    public final String masterInstanceId;
    
    /**
     * Stays null when the info file could not be read or parsed; it is set only on success.
     */
    private JobFlow jobflow;

    public MetricsConfig() {
        // The no-argument form uses HDFS and looks the instance id up itself.
        this(true, null);
    }
    
    public MetricsConfig(boolean hdfs) {
        this(hdfs, null);
    }

    public MetricsConfig(boolean hdfs, String instanceId) {
        this.hdfs = hdfs;
        // Both roots end in '/', but CombinePath goes through java.io.File, which drops it:
        // "/mnt/var/lib/hadoop/metrics/" plus "raw" gives "/mnt/var/lib/hadoop/metrics/raw".
        this.rootDir = (this.hdfs) ? "hdfs:///mnt/var/lib/hadoop/metrics/" : "/mnt/var/lib/hadoop/metrics/";
        this.rawDir = CombinePath(rootDir, "raw");
        this.aggDir = CombinePath(rootDir, "agg");
        this.rawChunkIndexFile = CombinePath(rootDir, "raw_chunk_index.bin");
        this.aggChunkIndexFile = CombinePath(rootDir, "agg_chunk_index.bin");
        this.engineStateFile = CombinePath(rootDir, "engine_state.bin");
        this.s3UploadStateFile = CombinePath(rootDir, "s3_upload_state.bin");
        this.enableMetricsFile = CombinePath(rootDir, "enable_metrics.txt");

        // Must run before the jobflow block below, which uses it as the fallback master id.
        this.instanceId = getInstanceId(instanceId);

        // Load JobFlow information. If it fails, assume the metric
        // server is running outside of EMR cluster, and use a
        // placeholder jobflow id with this instance as the master
        String jobFlowId = "j-NOTAJOBFLOW";
        String masterInstanceId = this.instanceId;
        final String jobflowFilename = "/mnt/var/lib/info/job-flow.json";
        // Any exception, such as a missing file or malformed JSON, leaves both placeholder locals
        // in place; locals are used because the final fields can be assigned only once, after the
        // outcome is known.
        try {
            String json = MetricsUtil.readFileAsString(jobflowFilename);
            Gson gson = new Gson();
            this.jobflow = gson.fromJson(json, JobFlow.class);
            jobFlowId = jobflow.jobFlowId;
            masterInstanceId = jobflow.masterInstanceId;
        } catch (Exception e) {
            logger.info("could NOT read {}, assume not within EMR cluster.", jobflowFilename);
        }
        this.jobFlowId = jobFlowId;
        this.masterInstanceId = masterInstanceId;

        this.s3bucket = "example-metrics-bucket";

        // Depends on jobFlowId, so every instance running outside a cluster shares the placeholder
        // id's prefix under the bucket.
        this.s3root = S3Path.getPath(s3bucket, "metrics/" + this.jobFlowId);
        this.s3rawDir = S3Path.combine(this.s3root, "raw");
        this.s3aggDir = S3Path.combine(this.s3root, "agg");
        this.s3uploaderScratchDir = "/mnt/var/lib/metrics-server/s3uploader";
    }

    public String toString() {
        return String.format("root:%s period:%d instanceId:%s jobflow:%s",
                rootDir, saverPeriodSec, instanceId, jobFlowId);
    }

    private static String getInstanceId(String instanceId) {
        // A null argument falls back to MetricsUtil.getInstanceId().
        if (instanceId == null) {
            instanceId = MetricsUtil.getInstanceId();
        }

        // Drop any suffix after ':'
        int colon = instanceId.indexOf(':');
        // For example, "i-1234:extra" becomes "i-1234"; a string with no colon is kept as is.
        if (colon >= 0) {
            instanceId = instanceId.substring(0, colon);
        }

        // Ids longer than 40 characters are cut to their first 40; shorter ones pass unchanged.
        if (instanceId.length() > 40) {
            instanceId = instanceId.substring(0, 40);
        }

        return instanceId;
    }

    private static String CombinePath(String dir, String file) {
        File f = new File(dir, file);
        return f.getPath();
    }

    /**
     * Gson fills these public fields by matching JSON member names to field names; members absent
     * from the JSON leave fields at their defaults, so instanceGroups stays null.
     */
    public static class JobFlow {
        public String jobFlowId;
        public String jobFlowCreationInstant;
        public int instanceCount;

        public String masterInstanceId;
        public String masterPrivateDnsName;
        public String masterInstanceType;

        public String hadoopVersion;
        public InstanceGroup[] instanceGroups = null;

        public static class InstanceGroup {
            public String instanceGroupId;
            public String instanceGroupName;
            public String instanceRole;
            public String marketType;
            public String instanceType;
            public String requestedInstanceCount;
        }
    }
}
