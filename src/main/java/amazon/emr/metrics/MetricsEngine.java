package amazon.emr.metrics;

import amazon.emr.MetricProtos;
import amazon.emr.MetricProtos.EmrMetricKey;
import amazon.emr.MetricProtos.EmrMetricRecord;
import amazon.emr.MetricProtos.EngineState;
import amazon.emr.MetricProtos.FileChunk;
import amazon.emr.MetricProtos.ProcessorState;
import amazon.emr.MetricProtos.S3UploadState;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MetricsEngine implements Runnable {
    final static Logger logger = LoggerFactory.getLogger(MetricsEngine.class);

    public final MetricsConfig config;

    HashMap<String, InstanceProcessor> instances;

    InstanceProcessor globalProcessor;

    ChunkDetector chunkDetector;

    ExecutorService executorService;

    // engine cycle management
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private boolean runPending; // the previous execution hasn't completed yet
    private int cycle;
    MetricProtos.EngineState engineState; // current engine state

    long engineCursor; // cursor of the engine, can be just past

    int numFailedCycles;

    /*
     * engine processors
     */
    HashMap<String, MetricsProcessorBase> processors;

    OutputChunkWriter outputWriter;
    RecordWriter<MetricProtos.EngineState> engineStateWriter;

    private static final long MaxEngineStateFileLength = 64 * 1024 * 1024; // 64MB

    // wait for late arriving input records to come before publishing.
    public static final int LateArrivalGracePeriod = 120 * 1000;
    private static final long EngineCycleSec = 20; // seconds

    /*
     * Constructor of the metrics engine.
     */
    protected MetricsEngine(MetricsConfig config) throws Exception {
        this.config = config;

        MetricsUtil.ensureDir(config.rootDir);
        MetricsUtil.ensureDir(config.rawDir);

        instances = new HashMap<>();
        globalProcessor = ensureInstanceProcessor("global");// don't shuffle
        chunkDetector = new ChunkDetector(config);

        processors = new HashMap<>(); // aggregate processors
        outputWriter = new OutputChunkWriter(config.aggDir, config.aggChunkIndexFile);

        engineStateWriter = new RecordWriter<>(config.engineStateFile);

        cycle = 0;
        runPending = false;
        numFailedCycles = 0;

        executorService = Executors.newFixedThreadPool(10);

        restoreState();

        boolean disableEngineCycle = MetricsConfig.disableEngineCycle;
        if (!disableEngineCycle) {
            scheduler.scheduleAtFixedRate(this, 0, EngineCycleSec, TimeUnit.SECONDS);
        }
        logger.info("Started metrics engine{}", disableEngineCycle ? " in read-only mode" : "");
    }

    /**
     * <p>
     * Run one engine cycle, skipping it if the previous one is still running
     * </p>
     */
    public void run() {
        cycle++;
        logger.info("enter cycle {}", cycle);
        if (runPending) {
            logger.info("run already pending, skip cycle {}", cycle);
            return;
        }

        runPending = true;
        try {
            doCycleWork(cycle);
            numFailedCycles = 0;
            logger.info("completed cycle {}", cycle);
        } catch (Exception exp) {
            numFailedCycles++;
            logger.error("doCycleWork {} error {}", cycle, exp);
            if (numFailedCycles > 10) {
                logger.error("Exit after {} consecutive failed engine cycles", numFailedCycles);
                System.exit(1);
            }
        }
        runPending = false;
    }

    /**
     * <p>
     * Return the engine cursor.
     * </p>
     * 
     * @return Engine cursor
     */
    long cursor() {
        return engineCursor;
    }

    /**
     * <p>
     * Max output duration for output cache
     * </p>
     * 
     * @param interval
     *            Interval
     * @return Max Output Duration
     */
    public static long getOutputCacheDuration(int interval) {
        if (interval >= 300) {
            return 30 * 24 * 3600 * 1000L; // 30 days
        }
        if (interval >= 60) {
            return 2 * 24 * 3600 * 1000L; // 2 days
        }
        if (interval >= 10) {
            return 10 * 3600 * 1000L; // ~ 10 hours
        }
        return 10 * 60 * 1000L; // 10 minutes
    }

    /**
     * <p>
     * Input cache duration for the interval
     * </p>
     * 
     * @param interval
     *            Interval in seconds
     * @return Input Cache Duration
     */
    public static long getInputCacheDuration(int interval) {
        if (interval <= 10) {
            return 500 * 1000L; // 500 seconds
        }
        return 0L;
    }

    /**
     * <p>
     * Shutdown the metrics engine.
     * </p>
     */
    public void shutdown() {
        logger.info("shutdown metrics engine");
        executorService.shutdown();
        scheduler.shutdown();
    }

    /**
     * <p>
     * Register a processor
     * </p>
     * 
     * @param proc
     *            The processor
     */
    public void register(MetricsProcessorBase proc) {
        synchronized (processors) {
            if (processors.containsKey(proc.id)) {
                throw new RuntimeException("Duplicate processor " + proc.id);
            }
            processors.put(proc.id, proc);
        }
    }

    public MetricsProcessorBase getProcessor(MetricProtos.EmrMetricKey mkey) {
        String streamId = MetricsUtil.getStreamId(mkey);
        synchronized (processors) {
            return processors.get(streamId);
        }
    }

    /**
     * <p>
     * Do work for the engine cycle
     * </p>
     * 
     * @throws Exception
     *             Something bad
     */
    public void doCycleWork(int cycle) throws Exception {
        Vector<MetricProtos.FileChunk> newChunkList = chunkDetector.DetectNewChunks();
        logger.info("Cycle {} detected {} new file chunks", cycle, newChunkList.size());

        // process raw files of the new chunks for interval=10
        Vector<RawChunkTask> rawChunkTasks = new Vector<>();
        for (MetricProtos.FileChunk chunk : newChunkList) {
            rawChunkTasks.add(new RawChunkTask(chunk));
        }
        executorService.invokeAll(rawChunkTasks);

        Vector<MetricProtos.FileChunk> committedChunkList = new Vector<>();

        long newMinTime = 0;
        long newMaxTime = 0;
        for (RawChunkTask task : rawChunkTasks) {
            if (!task.success) {
                // commit no chunk that failed to read: the detector finds it again next cycle
                chunkDetector.AddChunkToMap(chunkDetector.CreateFileChunk(
                        task.chunk.getFilePath(), task.chunk.getBegin(), task.chunk.getBegin()));
                continue;
            }
            MetricProtos.FileChunk.Builder builder = MetricProtos.FileChunk.newBuilder();
            builder.mergeFrom(task.chunk);
            builder.setMinTime(task.minTime);
            builder.setMaxTime(task.maxTime);
            committedChunkList.add(builder.build());

            if (newMinTime == 0 || newMinTime < task.minTime) {
                newMinTime = task.minTime;
            }
            if (newMaxTime == 0 || newMaxTime < task.maxTime) {
                newMaxTime =  task.maxTime;
            }
        }
        chunkDetector.commitChunks(committedChunkList);

        engineCursor = computeNewEngineCursor(newMaxTime);

        Vector<ProcessTask> tasks = new Vector<>();

        // aggregate to higher temporal resolution
        for (InstanceProcessor instance : instances.values()) {
            tasks.add(new ProcessTask(instance, 10));
        }
        executorService.invokeAll(tasks);
        Vector<MetricProtos.EmrMetricRecord> interval10List = new Vector<>();
        for (ProcessTask task : tasks) {
            interval10List.addAll(task.output);
        }
        logger.info("interval10  produced {} records", interval10List.size());

        // dispatch to processor to create input for interval=60
        for (MetricProtos.EmrMetricRecord record : interval10List) {
            ensureInstanceProcessor(record.getKey().getInstanceId()).dispatchInput(record);
        }

        // aggregate 10 second records
        Vector<MetricProtos.EmrMetricRecord> interval60List = new Vector<>();
        for (InstanceProcessor instance : instances.values()) {
            instance.process(engineCursor, 60, interval60List);
        }
        logger.info("interval60  produced {} records", interval60List.size());

        // dispatch 60 second records to processors to create input for inter=300
        for (MetricProtos.EmrMetricRecord record : interval60List) {
            ensureInstanceProcessor(record.getKey().getInstanceId()).dispatchInput(record);
        }

        // aggregate 60 second records
        Vector<MetricProtos.EmrMetricRecord> interval300List = new Vector<>();
        for (InstanceProcessor instance : instances.values()) {
            instance.process(engineCursor, 300, interval300List);
        }
        logger.info("interval300 produced {} records", interval300List.size());

        Vector<MetricProtos.EmrMetricRecord> newOutputs = new Vector<>();
        newOutputs.addAll(interval10List);
        newOutputs.addAll(interval60List);
        newOutputs.addAll(interval300List);

        // write aggregated metrics to output chunk writer
        outputWriter.write(newOutputs);

        // commit state, show state
        this.engineState = getState();
        MetricsUtil.backupFileAndRecreate(config.engineStateFile, MaxEngineStateFileLength);
        engineStateWriter.appendAndFlush(this.engineState);
        uploadToS3(config);
        // periodically show full state
        if (cycle % 10 == 1) {
            showState(engineState, null);
        }
        if (MetricsConfig.traceids != null) {
            showState(engineState, MetricsConfig.traceids);
        }
    }

    private long computeNewEngineCursor(long newMaxTime) {
        if (newMaxTime == 0) {
            return System.currentTimeMillis() - LateArrivalGracePeriod;
        }
        long maxSeenTime = newMaxTime;
        if (newMaxTime <= 0 || newMaxTime > System.currentTimeMillis()) {
            maxSeenTime = System.currentTimeMillis();
        }
        if (maxSeenTime - LateArrivalGracePeriod > engineCursor) {
            return maxSeenTime - LateArrivalGracePeriod;
        }
        return engineCursor;
    }
    /**
     * <p>
     * Show state of the engine
     * </p>
     * 
     * @param engineState
     *            Engine state
     * @param traceids
     *            Trace ids
     */
    public static void showState(EngineState engineState, List<String> traceids) {
        logger.info("engine_state cursor {}",
                MetricsUtil.getTimeStr(engineState.getCursor()));
        for (ProcessorState state : engineState.getProcessorsList()) {
            if (traceids != null && !traceids.contains(MetricsUtil.getStreamId(state.getKey()))) {
                continue;
            }
            System.out.format("  ic:%14d oc:%14d %s %s\n", state.getInputCursor(), state.getOutputCursor(),
                    MetricsUtil.getTimeStr(state.getOutputCursor()), MetricsUtil.getStreamId(state.getKey()));
        }
    }

    /**
     * <p>
     * Restore the state of the engine
     * </p>
     * 
     * @throws Exception
     *             Something bad
     */
    void restoreState() throws Exception {
        engineState = loadLastStateFromFile();
        if (engineState == null) { // engine state file does not exist
            logger.info("No engine state found, create from scratch");
            MetricProtos.EngineState.Builder builder = MetricProtos.EngineState.newBuilder();
            builder.setTime(System.currentTimeMillis());
            builder.setCursor(0);
            engineState = builder.build();
            engineCursor = 0;
            return;
        }
        // last state file found, engine state initialized, restore remaining
        // state
        engineCursor = engineState.getCursor();

        logger.info("Try to restore metrics engine to {} cursor:{}",
                MetricsUtil.getTimeStr(engineState.getTime()),
                engineState.getCursor());
        showState(engineState, null); // show full state
        restoreRawStreams();
        restoreAggregatedStreams();
        logger.info("Metrics engine restored to cursor {}",
                MetricsUtil.getTimeStr(engineState.getCursor()));
    }

    /**
     * <p>
     * Find last engine state
     * </p>
     * 
     * @return Engine state
     * @throws Exception
     *             Something bad
     */
    EngineState loadLastStateFromFile() throws Exception {
        InputStream inputStream = openStateFile();
        if (inputStream == null) {
            return null;
        }
        EngineState state = null;
        try {
            while (true) {
                EngineState entry = EngineState.parseDelimitedFrom(inputStream);
                if (entry == null) {
                    return state;
                }
                state = entry;
            }
        } finally {
            inputStream.close();
        }
    }

    /**
     * <p>
     * Open the engine state file, read only
     * </p>
     * 
     * @return InputStream of the engine state file
     * @throws Exception
     *             Something bad
     */
    public InputStream openStateFile() throws Exception {
        if (!MetricsUtil.fileExists(config.engineStateFile)) {
            logger.info("Engine state file does NOT exist {}", config.engineStateFile);
            return null;
        }
        if (config.hdfs) {
            Configuration conf = new Configuration();
            FileSystem fs = FileSystem.get(conf);
            return fs.open(new Path(config.engineStateFile));
        }
        return new FileInputStream(config.engineStateFile);
    }

    /**
     * <p>
     * Create a state object from each running processor
     * </p>
     * 
     * @return Engine state object
     */
    MetricProtos.EngineState getState() {
        Vector<ProcessorState> procList = new Vector<>();
        MetricProtos.EngineState.Builder builder = MetricProtos.EngineState.newBuilder();

        builder.setTime(System.currentTimeMillis());
        builder.setCursor(engineCursor);

        for (InstanceProcessor proc : instances.values()) {
            proc.getProcessorStates(procList);
        }

        for (ProcessorState state : procList) {
            if (stateIsDefault(state)) { // state is throw-away
                continue;
            }
            builder.addProcessors(state); // add to engine state
        }
        return builder.build();
    }

    /**
     * <p>
     * Get processor state
     * </p>
     * 
     * @param key
     *            EMR metric key
     * @return Processor state
     */
    public ProcessorState getProcessorState(EmrMetricKey key) {
        for (ProcessorState state : engineState.getProcessorsList()) {
            if (state.getKey().equals(key)) {
                return state;
            }
        }
        // key not found in state, return new state initialized to default cursors
        MetricProtos.ProcessorState.Builder builder = MetricProtos.ProcessorState.newBuilder();
        builder.setKey(key);
        builder.setInputCursor(getDefaultInputCursor(key.getInterval()));
        builder.setOutputCursor(getDefaultOutputCursor(key.getInterval()));
        return builder.build();
    }

    /**
     * <p>
     * Default input cursor is the start of the interval
     * </p>
     * 
     * @param interval
     *            Interval
     * @return Default input cursor
     */
    long getDefaultInputCursor(int interval) {
        return IntervalAggregator.TimeInterval.getIntervalStart(engineCursor, interval);
    }

    /**
     * <p>
     * Default output cursor is end of the output window
     * </p>
     * 
     * @param interval
     *            Interval
     * @return Default output cursor
     */
    long getDefaultOutputCursor(int interval) {
        return Math.max(0, engineCursor - getOutputCacheDuration(interval));
    }

    /**
     * <p>
     * Check if state has default cursors
     * </p>
     * 
     * @param state
     *            The state
     * @return True if at default cursors, False otherwise
     */
    boolean stateIsDefault(ProcessorState state) {
        long defaultInputCursor = getDefaultInputCursor(state.getKey().getInterval());
        if (state.getInputCursor() != defaultInputCursor) {
            logger.info(String.format("non-default inputCursor %d %d %s",
                    state.getInputCursor(),
                    state.getInputCursor() - defaultInputCursor,
                    MetricsUtil.getStreamId(state.getKey())));

            // non-default input cursor, keep the processor
            return false;
        }

        long outputCacheDuration = getOutputCacheDuration(state.getKey().getInterval());
        long defaultOutputCursor = getDefaultOutputCursor(state.getKey().getInterval());
        if (state.getOutputCursor() < defaultOutputCursor - 0.5 * outputCacheDuration) {
            // more than 1/2 cache size older than default
            return false;
        }

        return true;
    }

    /**
     * <p>
     * Get instance ids
     * </p>
     * 
     * @return Instances ids
     */
    public Set<String> getInstanceIds() {
        return instances.keySet();
    }

    /**
     * <p>
     * Get instance processor
     * </p>
     * 
     * @param instanceId
     *            Instance id
     * @return Instance processor
     */
    public InstanceProcessor getInstanceProcessor(String instanceId) {
        return instances.get(instanceId);
    }
    
    /**
     * <p>
     * Get output records
     * </p>
     * 
     * @param key
     *            EMR metric key
     * @return Output records
     */
    public Vector<EmrMetricRecord> getOutputRecords(EmrMetricKey key) {
        MetricsProcessorBase processor = getProcessor(key);
        if (processor == null) {
            return new Vector<>();
        }
        return processor.getOutputRecords();
    }

    /**
     * <p>
     * Get input records
     * </p>
     * 
     * @param key
     *            EMR metric key
     * @return Input records
     */
    public Vector<EmrMetricRecord> getInputRecords(EmrMetricKey key) {
        MetricsProcessorBase processor = getProcessor(key);
        if (processor == null) {
            return new Vector<>();
        }
        return processor.getInputRecords();
    }

    /**
     * <p>
     * Restore state of raw stream
     * </p>
     * 
     * @throws Exception
     *             Something bad
     */
    void restoreRawStreams() throws Exception {
        Vector<MetricProtos.FileChunk> chunkList = ChunkUtil.mergeChunks(
                MetricsReader.readChunkIndex(config.rawChunkIndexFile));

        Vector<RawChunkTask> rawChunkTasks = new Vector<>();

        long minRawInputCursor = getMinRawStreamCursor();
        logger.info("minRawInputTime {} {}", minRawInputCursor, MetricsUtil.getTimeStr(minRawInputCursor));
        int numChunksSkipped = 0;
        for (MetricProtos.FileChunk chunk : chunkList) {
            if (chunk.getMaxTime() != 0 && chunk.getMaxTime() < minRawInputCursor) {
                numChunksSkipped++;
                continue;
            }
            rawChunkTasks.add(new RawChunkTask(chunk));
        }
        logger.info("Skipped {} raw chunks before input cursor {}", numChunksSkipped, minRawInputCursor);
        executorService.invokeAll(rawChunkTasks);
    }

    /**
     * <p>
     * Restore state of agg stream
     * </p>
     * 
     * @throws Exception
     *             Something bad
     */
    void restoreAggregatedStreams() throws Exception {
        Vector<MetricProtos.FileChunk> chunkList = ChunkUtil.mergeChunks(
                MetricsReader.readChunkIndex(config.aggChunkIndexFile));

        Vector<AggChunkTask> tasks = new Vector<>();
        long minOutputCursor = getMinAggregatedStreamCursor();
        logger.info("minOutputCursor {} {}", minOutputCursor, MetricsUtil.getTimeStr(minOutputCursor));
        for (MetricProtos.FileChunk chunk : chunkList) {
            if (chunk.getMaxTime() != 0 && chunk.getMaxTime() < minOutputCursor) {
                continue;
            }
            tasks.add(new AggChunkTask(chunk));
        }
        executorService.invokeAll(tasks);
        int totalRecords = 0;
        int numSucceeded = 0;
        for (AggChunkTask task : tasks) {
            totalRecords += task.numRecords;
            if (task.success) {
                numSucceeded++;
            }
        }
        logger.info(String.format("restored %d aggregated records, %d/%d tasks succeeded",
                totalRecords, numSucceeded, tasks.size()));
    }

    /**
     * <p>
     * Given the engine state, find the minimum input cursor across all the processors
     * for interval=10.
     * </p>
     * 
     * @return Minimum input cursor
     */
    long getMinRawStreamCursor() {
        long minInputCursor = engineState.getCursor();
        for (ProcessorState state : engineState.getProcessorsList()) {
            if (state.getKey().getInterval() > 10) {
                continue;
            }
            minInputCursor = Math.min(minInputCursor, state.getInputCursor() - getInputCacheDuration(10));
        }
        return minInputCursor;
    }

    /**
     * <p>
     * Get aggregated stream cursor
     * </p>
     * 
     * @return Aggregated stream cursor
     */
    long getMinAggregatedStreamCursor() {
        // only output for interval > 10 streams
        long minOutputCursor = engineState.getCursor() - getOutputCacheDuration(300);
        for (ProcessorState state : engineState.getProcessorsList()) {
            if (state.getKey().getInterval() <= 10) {
                continue;
            }

            minOutputCursor = Math.min(minOutputCursor,
                    state.getInputCursor() - getOutputCacheDuration(state.getKey().getInterval()));
        }
        return minOutputCursor;
    }

    /**
     * <p>
     * Ensure instance processor
     * </p>
     * 
     * @param instanceId
     *            Instance id
     * @return The instance processor
     */
    InstanceProcessor ensureInstanceProcessor(String instanceId) {
        synchronized (this) {
            if (!instances.containsKey(instanceId)) {
                instances.put(instanceId,
                        new InstanceProcessor(this, instanceId));
            }
            return instances.get(instanceId);
        }
    }

    /**
     * <p>
     * Upload aggregates to s3 with an intermediate file keeping track of committed offsets
     * </p>
     * 
     * @param config
     *            MetricsConfig
     * @throws IOException
     *             Something bad
     * @throws InterruptedException
     *             Something bad
     */
    void uploadToS3(MetricsConfig config) throws IOException, InterruptedException {
        S3UploadState s3state = MetricsReader.readS3UploadStateFile(config.s3UploadStateFile);
        if (s3state == null) {
            MetricProtos.S3UploadState.Builder builder = MetricProtos.S3UploadState.newBuilder();
            builder.setTime(System.currentTimeMillis());
            builder.setRawOffset(0);
            builder.setAggOffset(0);
            s3state = builder.build();
        }
        RecordWriter<S3UploadState> s3StateWriter = new RecordWriter<>(config.s3UploadStateFile);
        S3ChunkOutputStream rawChunkOut = new S3ChunkOutputStream(config.s3rawDir);
        S3ChunkOutputStream aggChunkOut = new S3ChunkOutputStream(config.s3aggDir);

        long rawFileLen = MetricsUtil.getFileLength(config.rawChunkIndexFile);
        long aggFileLen = MetricsUtil.getFileLength(config.aggChunkIndexFile);

        junit.framework.Assert.assertTrue(rawFileLen >= s3state.getRawOffset());
        junit.framework.Assert.assertTrue(aggFileLen >= s3state.getAggOffset());

        if (rawFileLen > s3state.getRawOffset()) {
            rawChunkOut.write(MetricsReader.readChunkIndex(config.rawChunkIndexFile, s3state.getRawOffset(), rawFileLen));
        }
        if (aggFileLen > s3state.getAggOffset()) {
            aggChunkOut.write(MetricsReader.readChunkIndex(config.aggChunkIndexFile, s3state.getAggOffset(), aggFileLen));
        }

        // commit
        if (s3state.getRawOffset() < rawFileLen || s3state.getAggOffset() < aggFileLen) {
            MetricProtos.S3UploadState.Builder builder = MetricProtos.S3UploadState.newBuilder(s3state);
            builder.setTime(System.currentTimeMillis());
            builder.setRawOffset(rawFileLen);
            builder.setAggOffset(aggFileLen);
            S3UploadState updatedState = builder.build();

            logger.info(String.format("commit %s rawOffset:%d aggOffet:%d",
                    config.s3UploadStateFile, updatedState.getRawOffset(), updatedState.getAggOffset()));
            s3StateWriter.appendAndFlush(updatedState);
        }
    }

    /**
     * <p>
     * Process a raw file chunk asynchronously, dispatching its records to the instance
     * and global processors while tracking the min and max record times.
     * </p>
     */
    class RawChunkTask implements Callable<Boolean> {
        public FileChunk chunk;
        public long minTime;
        public long maxTime;
        public boolean success;

        RawChunkTask(MetricProtos.FileChunk chunk) {
            this.chunk = chunk;
            this.minTime = 0;
            this.maxTime = 0;
            this.success = false;
        }

        public Boolean call() {
            MetricRecordReader reader = new MetricRecordReader(chunk);
            try {
                InstanceProcessor instanceProcessor = null;
                while (true) {
                    EmrMetricRecord record = reader.read();
                    if (record == null) {
                        success = true;
                        return true;
                    }

                    if (instanceProcessor == null) {
                        instanceProcessor = ensureInstanceProcessor(record.getKey().getInstanceId());
                    }

                    maxTime = Math.max(maxTime, MetricsUtil.getMaxTimeStamp(record));
                    if (minTime == 0) {
                        minTime = MetricsUtil.getMinTimeStamp(record);
                    } else {
                        minTime = Math.min(minTime, MetricsUtil.getMinTimeStamp(record));
                    }
                    instanceProcessor.dispatchInput(record);

                    globalProcessor.dispatchInput(record);
                }
            } catch (Exception exp) {
                logger.info("ChunkCallable {} exception {}", chunk.getFilePath(), exp);
            } finally {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
            return false;
        }
    }

    /**
     * <p>
     * Process an agg chunk, dispatching records to processors, asynchronously.
     * </p>
     */
    class AggChunkTask implements Callable<Boolean> {
        public FileChunk chunk;
        public boolean success;
        public int numRecords;

        AggChunkTask(FileChunk chunk) {
            this.chunk = chunk;
            this.success = false;
            this.numRecords = 0;
        }

        public Boolean call() {
            MetricRecordReader reader = new MetricRecordReader(chunk);
            try {
                while (true) {
                    EmrMetricRecord record = reader.read();
                    if (record == null) {
                        success = true;
                        return true;
                    }
                    numRecords++;
                    if (numRecords % 100000 == 0) {
                        logger.info("Read {} records {}", numRecords, chunk.getFilePath());
                    }
                    InstanceProcessor instanceProcessor = ensureInstanceProcessor(record.getKey().getInstanceId());
                    instanceProcessor.dispatchInput(record);
                    instanceProcessor.dispatchOutput(record);
                }
            } catch (Exception exp) {
                logger.info("ChunkCallable {} exception {}", chunk.getFilePath(), exp);
            } finally {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
            return false;
        }
    }

    /**
     * <p>
     * Call process on the processor for that interval asynchronously
     * </p>
     */
    class ProcessTask implements Callable<Boolean> {
        InstanceProcessor processor;
        int interval;
        public final Vector<EmrMetricRecord> output;

        ProcessTask(InstanceProcessor processor, int interval) {
            this.processor = processor;
            this.interval = interval;
            output = new Vector<>();
        }

        public Boolean call() {
            try {
                processor.process(engineCursor, interval, output);
                return true;
            } catch (Exception exp) {
                logger.info("{} process() exception {}", processor.instanceId, exp);
                return false;
            }
        }
    }
}
