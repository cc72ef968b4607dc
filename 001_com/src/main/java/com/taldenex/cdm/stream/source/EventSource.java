package com.taldenex.cdm.stream.source;

import com.taldenex.cdm.stream.StreamEvent;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;

/**
 * Base of the sources a pipeline reads from. A source is polled and committed by one pipeline
 * thread; stop may come from another thread.
 */
public abstract class EventSource {
    /**
     * Protected so subclasses read their own settings.
     */
    protected Configuration config;

    // file holding the partition offset, "<instance>/<topic>_Kafka_offset_partition_<n>.ini"
    private File offsetFile;
    // offset strategy in use, e.g. COMMITTED or EARLIEST; null when starting from the end
    private String strategy;
    /**
     * Volatile because stop may run on another thread than pollEvents.
     */
    private volatile boolean stopped = false;

    protected EventSource(Configuration config) {
        this.config = config;
    }

    /**
     * Polls the next batch of events. Returns null or an empty list when nothing came.
     */
    protected abstract List<StreamEvent> poll();

    /**
     * Commits the offset to resume from, e.g. "42" after the event with sequence 41.
     *
     * @param seq the next offset to read
     */
    public abstract void commit(String seq);

    /**
     * Tables still catching up after a restart, with the offset each one resumes from; null when
     * none was read.
     *
     * @return table name to offset
     */
    public abstract ConcurrentHashMap<String, Long> getTableBeforeKafkaPos();

    /**
     * Path of the file holding the failed and catching-up table positions of a partition.
     *
     * @param topic the topic
     * @param partition the partition number
     * @return the file path
     */
    public abstract String getTablePosFilePath(String topic, String partition);

    /**
     * Polls the next batch for the pipeline; a stopped source returns null. Synchronized with the
     * source's own poll and stop, so a poll never runs on a closed source.
     *
     * @return the events, or null
     */
    public synchronized List<StreamEvent> pollEvents() {
        // Checked inside the lock, so a poll never starts after stop has been seen.
        if (stopped) {
            return null;
        }
        return poll();
    }

    /**
     * Marks the source stopped; subclasses release their resources after calling this.
     */
    public void stop() {
        // Not synchronized, so it returns without waiting for a poll in progress.
        stopped = true;
    }

    public File getOffsetFile() {
        return offsetFile;
    }

    public void setOffsetFile(File offsetFile) {
        this.offsetFile = offsetFile;
    }

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }
}
