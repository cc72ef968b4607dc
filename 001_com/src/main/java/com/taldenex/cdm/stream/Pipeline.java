package com.taldenex.cdm.stream;

import com.huawei.dws.DataTupleBuffer;
import com.taldenex.cdm.stream.source.EventSource;
import com.taldenex.cdm.stream.source.KafkaSource;

import io.netty.util.internal.ThrowableUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves the records of one topic partition into DWS. One thread, named after the pipeline, polls
 * the event source and hands each batch to the applier's commit; polling, converting and writing
 * all run on that thread. Offsets are committed through TableData.writeDataAndCommit, which calls
 * back commit here for Kafka and then writes the partition offset file.
 */
public class Pipeline {
    /**
     * Single logger for all pipelines; each message names the pipeline.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Pipeline.class);

    // Buffered data of all tables that forces a sync, in MB (see DWSApplier.syncBufferToDWS).
    private static final long DEFAULT_MAX_MEM_SIZE_MB = 64L;
    // Used only when app.data.hungry.time is missing, in seconds.
    private static final long DEFAULT_HUNGRY_TIME_SECONDS = 5L;
    /**
     * After this wait the source, applier and audit files are closed even if the pipeline thread
     * is still in its batch.
     */
    private static final long STOP_WAIT_MILLIS = 30000L;
    /**
     * Compared with app.mode ignoring case.
     */
    private static final String ONLY_CONSUME = "ONLY_CONSUME";
    private static final String ONLY_CONSUME_SUFFIX = "-only-consume";
    /**
     * Any other policy value, or none, keeps block mode.
     */
    private static final String NON_BLOCK = "non-block";

    private final String pipelineName;
    private final EventSource eventSource;
    private final TableData tableData;
    private final String topic;
    private final String partition;
    private final boolean onlyConsume;
    // last offset to consume in ONLY_CONSUME mode, inclusive; negative for no end
    private final long offsetEnd;
    private final long hungryTimeMillis;
    /**
     * These audit writers belong to the pipeline and are closed only in stop. TableData writes
     * through them.
     */
    private final BufferedWriter auditOffsetWriter;
    private final BufferedWriter auditRecordWriter;

    /**
     * Not final because start may replace it.
     */
    private Applier applier;
    /**
     * Set once under the lock. Non-null means the pipeline has been started.
     */
    private Thread worker;
    /**
     * Volatile because stop clears it from another thread while the loop reads it.
     */
    private volatile boolean running = false;
    /**
     * Guarded by this. Once true it is never reset.
     */
    private boolean stopped = false;
    // the offset last committed to Kafka through commit
    private volatile String lastCommittedOffset;

    /**
     * Builds the pipeline and its TableData. The event source must have been created, so its start
     * offsets are known.
     *
     * @throws IOException if the audit files cannot be opened
     */
    Pipeline(String pipelineName, Applier applier, EventSource eventSource) throws IOException {
        this.pipelineName = pipelineName;
        this.applier = applier;
        this.eventSource = eventSource;
        Configuration config = applier.getConfig();
        this.topic = config.get("interest.topic");
        this.partition = config.get("interest.partition");
        this.onlyConsume = ONLY_CONSUME.equalsIgnoreCase(config.get("app.mode"));
        // Outside ONLY_CONSUME mode the setting is ignored and -1 turns the end check off.
        this.offsetEnd = onlyConsume ? config.getLong("app.offset.end", -1L) : -1L;
        long hungryTime = config.getLong("app.data.hungry.time", DEFAULT_HUNGRY_TIME_SECONDS);
        // Example: the default of 5 seconds gives 5000 ms.
        this.hungryTimeMillis = hungryTime * 1000L;

        String instancePath = config.get("app.instance.path");
        File logDir = new File(instancePath, "logs");
        // Audit files live under "<instance>/logs", which is created when missing.
        if (!logDir.isDirectory() && !logDir.mkdirs()) {
            throw new IOException("create audit log dir failed: " + logDir);
        }
        // Example: "t1_partition_0", or "t1-only-consume_partition_0" in ONLY_CONSUME mode.
        String auditPrefix = fileTopic(topic) + "_partition_" + partition;
        this.auditOffsetWriter = openAppend(new File(logDir, auditPrefix + "_audit_offset.log"));
        BufferedWriter recordWriter;
        try {
            recordWriter = openAppend(new File(logDir, auditPrefix + "_audit_record.log"));
        } catch (IOException e) {
            // The offset writer is already open, so it is closed before rethrowing to release its
            // file handle.
            closeQuietly(auditOffsetWriter);
            throw e;
        }
        this.auditRecordWriter = recordWriter;

        this.tableData = new TableData();
        tableData.setPipeline(this);
        tableData.setErrTableBlock(!NON_BLOCK.equalsIgnoreCase(config.get("app.table.error.handle.policy")));
        tableData.setOffsetFile(initOffsetFile(instancePath));
        // TableData takes the hungry time in seconds, not the millisecond value kept here.
        tableData.setTableHungryTime(hungryTime);
        tableData.setMaxMemSize(DEFAULT_MAX_MEM_SIZE_MB);
        tableData.setAuditOffsetWriter(auditOffsetWriter);
        tableData.setAuditRecordWriter(auditRecordWriter);
        // Start positions the source read in non-block mode: the tables catching up from the
        // table position file, Kafka's committed offset and the offset it seeked to.
        ConcurrentHashMap<String, Long> tableBeforeKafkaPos = eventSource.getTableBeforeKafkaPos();
        // A null map leaves TableData's own map in place.
        if (tableBeforeKafkaPos != null) {
            tableData.setTableBeforeKafkaPos(tableBeforeKafkaPos);
        }
        // Only a KafkaSource supplies these. With other sources lastCommitPos stays null until
        // process sets it from the first batch.
        if (eventSource instanceof KafkaSource) {
            KafkaSource<?, ?> kafkaSource = (KafkaSource<?, ?>) eventSource;
            tableData.setKafkaOffset(kafkaSource.getKafkaOffset());
            tableData.setLastCommitPos(kafkaSource.getLastCommitPos());
        }
        LOGGER.info("pipeline {} created, strategy {}, error table block {}, offset file {}, kafka offset {}, "
                + "start position {}, catching up tables {}.", pipelineName, eventSource.getStrategy(),
            tableData.getErrTableBlock(), tableData.getOffsetFile(), tableData.getKafkaOffset(),
            tableData.getLastCommitPos(), tableData.getTableBeforeKafkaPos());
    }

    /**
     * Name of the pipeline of a topic partition, e.g. "Topic_t1_Partition_0"; it also names the
     * pipeline thread.
     */
    static String pipelineName(String topic, String partition) {
        return "Topic_" + topic + "_Partition_" + partition;
    }

    public String getPipelineName() {
        return pipelineName;
    }

    public TableData getTableData() {
        return tableData;
    }

    /**
     * True from start until the loop ends, by an error, by stop, or at the end offset in
     * ONLY_CONSUME mode.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Starts the pipeline thread. A pipeline starts once; later calls are ignored.
     *
     * @param applier the applier that writes the events, the one the pipeline was created with
     */
    public synchronized void start(Applier applier) {
        // Start after stop is ignored too, so a pipeline never runs twice.
        if (worker != null || stopped) {
            LOGGER.warn("pipeline {} is already started.", pipelineName);
            return;
        }
        // A null applier keeps the one given to the constructor.
        if (applier != null) {
            this.applier = applier;
        }
        // Set before the thread starts so the loop cannot see false and exit at once.
        running = true;
        worker = new Thread(this::runLoop, pipelineName);
        worker.start();
        LOGGER.info("pipeline {} started.", pipelineName);
    }

    /**
     * Ends the loop, waits for the pipeline thread to finish its batch, then closes the source, the
     * applier and the audit files. Calling it again does nothing.
     */
    public void stop() {
        Thread thread;
        synchronized (this) {
            // Cleared even on a repeated call, before the stopped check returns.
            running = false;
            if (stopped) {
                return;
            }
            stopped = true;
            thread = worker;
        }
        // When stop runs on the pipeline thread itself, joining it would only wait out the full
        // timeout.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(STOP_WAIT_MILLIS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and closes without waiting any longer.
                Thread.currentThread().interrupt();
            }
            if (thread.isAlive()) {
                LOGGER.warn("pipeline {} did not finish its batch within {} ms, closing it anyway.", pipelineName,
                    STOP_WAIT_MILLIS);
            }
        }
        // The source stops first so later polls return null. The audit files close last because
        // TableData writes them during commits.
        eventSource.stop();
        try {
            applier.close();
        } catch (Throwable throwable) {
            LOGGER.warn("close applier of pipeline {} failed: {}", pipelineName, throwable.getMessage());
        }
        closeQuietly(auditOffsetWriter);
        closeQuietly(auditRecordWriter);
        LOGGER.info("pipeline {} stopped, last committed offset {}.", pipelineName, lastCommittedOffset);
    }

    /**
     * Commits the offset to resume from to Kafka. Called by TableData.writeDataAndCommit, which
     * writes the offset file right after.
     *
     * @param offset the next offset to read
     */
    public void commit(String offset) {
        // lastCommittedOffset changes only after the source commit returns, so a failed commit
        // keeps the previous value.
        eventSource.commit(offset);
        lastCommittedOffset = offset;
    }

    /**
     * File of the failed and catching-up table positions of a partition, under
     * "<instance>/tablePosFile".
     */
    public File getTablePosFile(String topic, String partition) {
        File file = new File(eventSource.getTablePosFilePath(fileTopic(topic), partition));
        File dir = file.getParentFile();
        // A failed mkdirs is only logged; the file is returned anyway.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            LOGGER.warn("create table position dir {} failed.", dir);
        }
        return file;
    }

    private void runLoop() {
        // Stays false when the loop throws, so the applier is told the run failed.
        boolean success = false;
        try {
            while (running) {
                List<StreamEvent> events = eventSource.pollEvents();
                // Empty polls are the only place where buffers are synced by age.
                if (events == null || events.isEmpty()) {
                    syncWhenHungry(false);
                    continue;
                }
                boolean reachedEnd = false;
                if (offsetEnd >= 0) {
                    // The end is judged by the last event's sequence before filtering. Example:
                    // end 100 and a batch of 95..104 keeps 95..100 and ends the loop. A
                    // non-decimal sequence throws and fails the pipeline.
                    reachedEnd = Long.parseLong(events.get(events.size() - 1).sequence()) >= offsetEnd;
                    events = eventsUpToEnd(events);
                }
                // A batch lying wholly past the end leaves an empty list, which is not processed.
                if (!events.isEmpty()) {
                    process(events);
                }
                if (reachedEnd) {
                    // write what is still buffered, then end the loop
                    syncWhenHungry(true);
                    LOGGER.info("pipeline {} reached the end offset {}, consuming finished.", pipelineName, offsetEnd);
                    break;
                }
            }
            // Also reached when stop clears running or the end offset is hit.
            success = true;
        } catch (Throwable throwable) {
            LOGGER.error("pipeline {} failed, last committed offset {}, caused by {}", pipelineName,
                lastCommittedOffset, ThrowableUtil.stackTraceToString(throwable));
            try {
                applier.rollback();
            } catch (Throwable rollbackError) {
                LOGGER.warn("rollback of pipeline {} failed: {}", pipelineName, rollbackError.getMessage());
            }
        } finally {
            // Cleared before runSuccess so isRunning is already false when the applier is told.
            running = false;
            applier.runSuccess(success);
        }
    }

    /**
     * Hands one batch to the applier. The applier buffers the events and syncs the buffers when
     * their size or age crosses the limit, committing the offset after each sync itself.
     */
    private void process(List<StreamEvent> events) throws Exception {
        // The recovery position of a table failing in non-block mode starts from the last
        // position synced; before the first sync that is where this pipeline began.
        if (tableData.getLastCommitPos() == null) {
            // The batch's first sequence, as a long.
            tableData.setLastCommitPos(Long.parseLong(events.get(0).sequence()));
        }
        applier.preCommit();
        String offset = applier.commit(events, tableData);
        applier.postCommit();
        afterCommit(offset);
    }

    /**
     * Called when a poll brought nothing: syncs the buffered tables once the oldest buffer has
     * waited the hungry time, or at once when forced. Nothing happens while no table is buffered.
     */
    private void syncWhenHungry(boolean force) throws Exception {
        if (tableData.getTableDataMap().isEmpty()) {
            return;
        }
        // Example: the oldest buffer started 3000 ms ago with a 5000 ms hungry time, so nothing is
        // synced yet.
        long waited = System.currentTimeMillis() - oldestBufferTime();
        if (!force && waited < hungryTimeMillis) {
            return;
        }
        LOGGER.info("pipeline {} syncs buffered tables {}, oldest buffered {} ms ago.", pipelineName,
            tableData.getTableDataMap().keySet(), waited);
        // Marks the null-event commit as an age sync. The finally block resets it even when commit
        // throws, so later batch commits are not treated as hungry.
        tableData.setHungry(true);
        try {
            applier.preCommit();
            String offset = applier.commit(null, tableData);
            applier.postCommit();
            afterCommit(offset);
        } finally {
            tableData.setHungry(false);
        }
    }

    /**
     * Time the oldest table buffer was started, or the batch start time when no buffer has one.
     */
    private long oldestBufferTime() {
        long oldest = Long.MAX_VALUE;
        for (DataTupleBuffer buffer : tableData.getTableDataMap().values()) {
            Long bufferStart = buffer.getStartTime();
            // Null or non-positive start times are ignored.
            if (bufferStart != null && bufferStart > 0L && bufferStart < oldest) {
                oldest = bufferStart;
            }
        }
        return oldest == Long.MAX_VALUE ? tableData.getStartTime() : oldest;
    }

    /**
     * After the applier returns: once every buffered table has been synced the batch state is
     * cleared, and when nothing is left buffered, the returned offset is committed if the applier
     * has not committed it yet (e.g. when the last events were skipped).
     */
    private void afterCommit(String offset) throws IOException, InterruptedException {
        // Batch state is cleared only when every buffered table has reached the target.
        if (tableData.getAllToDWS()) {
            tableData.clear();
        }
        // An offset is never committed while records before it are still buffered.
        if (offset == null || !tableData.getTableDataMap().isEmpty()) {
            return;
        }
        Long lastCommitPos = tableData.getLastCommitPos();
        // Skipped when the applier already committed this offset, or in non-block mode when it
        // equals the last synced position.
        boolean handled = offset.equals(lastCommittedOffset)
            || (!tableData.getErrTableBlock() && lastCommitPos != null && offset.equals(lastCommitPos.toString()));
        if (!handled) {
            // Commits to Kafka through commit, then writes the offset file.
            tableData.writeDataAndCommit(offset, topic, partition);
        }
    }

    /**
     * Keeps the events up to and including the end offset.
     */
    private List<StreamEvent> eventsUpToEnd(List<StreamEvent> events) {
        List<StreamEvent> kept = new ArrayList<>(events.size());
        for (StreamEvent event : events) {
            // Inclusive: the event at the end offset is kept.
            if (Long.parseLong(event.sequence()) <= offsetEnd) {
                kept.add(event);
            }
        }
        return kept;
    }

    /**
     * The partition offset file the source reads, "<instance>/<topic>_Kafka_offset_partition_<n>.ini".
     * ONLY_CONSUME mode keeps its own file, so it never moves the normal run's offsets.
     */
    private File initOffsetFile(String instancePath) {
        File file = eventSource.getOffsetFile();
        // The source's own file is reused only outside ONLY_CONSUME mode.
        if (file != null && !onlyConsume) {
            return file;
        }
        // Example: "<instance>/t1-only-consume_Kafka_offset_partition_0.ini".
        return new File(instancePath, fileTopic(topic) + "_Kafka_offset_partition_" + partition + ".ini");
    }

    /**
     * Topic part of the file names; ONLY_CONSUME mode uses "<topic>-only-consume", like its
     * consumer group.
     */
    private String fileTopic(String topicName) {
        return onlyConsume ? topicName + ONLY_CONSUME_SUFFIX : topicName;
    }

    private static BufferedWriter openAppend(File file) throws IOException {
        // Opened in append mode, so lines from earlier runs are kept. Always UTF-8, whatever the
        // platform default.
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8));
    }

    private static void closeQuietly(BufferedWriter writer) {
        try {
            // Closing also flushes audit lines still held in the buffer.
            writer.close();
        } catch (IOException e) {
            LOGGER.warn("close audit file failed: {}", e.getMessage());
        }
    }
}
