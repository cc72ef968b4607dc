package com.taldenex.cdm.stream;

import com.huawei.RtTunnel;
import com.huawei.dws.DwsConfiguration;
import com.huawei.gds.kafka.common.exception.DwsOperatorException;

import io.netty.util.internal.ThrowableUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the tables of one bucket to DWS, one after another. TableData.checkProcessFinished polls
 * isRunning and getException until the task ends.
 */
public class SyncDwsTask implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(SyncDwsTask.class);

    /**
     * Keyed by task index. Each task reads only its own bucket.
     */
    private Map<Integer, ? extends List<String>> tableBuckets;
    private DwsConfiguration dwsConfiguration;
    private RtTunnel rtTunnel;
    private TableData tableData;
    private int taskIndex;

    // true from creation, so a task that is submitted but not yet started already counts as running
    private volatile boolean running = true;
    private volatile DwsOperatorException exception;
    /**
     * Volatile so other threads read the latest count.
     */
    private volatile int errTableCount = 0;

    public void tableBuckets(Map<Integer, ? extends List<String>> tableBuckets) {
        this.tableBuckets = tableBuckets;
    }

    public void setDwsConfiguration(DwsConfiguration dwsConfiguration) {
        this.dwsConfiguration = dwsConfiguration;
    }

    public void setRtTunnel(RtTunnel rtTunnel) {
        this.rtTunnel = rtTunnel;
    }

    public void setTableData(TableData tableData) {
        this.tableData = tableData;
    }

    public void setTaskIndex(int taskIndex) {
        this.taskIndex = taskIndex;
    }

    public boolean isRunning() {
        return running;
    }

    public DwsOperatorException getException() {
        return exception;
    }

    /**
     * Number of tables of this bucket that failed in non-block mode.
     */
    public int getErrTableCount() {
        return errTableCount;
    }

    /**
     * In non-block mode a failed table is recorded with its recovery position and the next table
     * goes on; in block mode the first failure ends the task and is kept for the waiting thread.
     */
    @Override
    public void run() {
        try {
            // A missing map or bucket gives an empty list, so the task ends at once without an
            // error.
            List<String> tables = tableBuckets == null ? null : tableBuckets.get(taskIndex);
            if (tables == null) {
                tables = Collections.emptyList();
            }
            for (String table : tables) {
                try {
                    tableData.syncTableToDWS(rtTunnel, dwsConfiguration, table);
                } catch (Throwable throwable) {
                    // A null error policy counts as block mode.
                    if (Boolean.FALSE.equals(tableData.getErrTableBlock())) {
                        errTableCount++;
                        // Several tasks of one TableData may record failures at the same time.
                        synchronized (tableData) {
                            tableData.updateFailedTablePos(table);
                        }
                        LOGGER.warn("Sync table {} failed in task {}, other tables go on. Error: {}", table, taskIndex,
                            ThrowableUtil.stackTraceToString(throwable));
                    } else {
                        LOGGER.error("Sync table {} failed in task {}. Error: {}", table, taskIndex,
                            ThrowableUtil.stackTraceToString(throwable));
                        // A DwsOperatorException is kept as it is. Any other throwable is wrapped
                        // with the table name and the cause.
                        exception = throwable instanceof DwsOperatorException ? (DwsOperatorException) throwable
                            : new DwsOperatorException("Sync table " + table + " failed: " + throwable.getMessage(),
                                throwable);
                        // The remaining tables of the bucket are not synced. The finally block
                        // still clears running.
                        return;
                    }
                }
            }
        } catch (Throwable throwable) {
            // anything outside the per-table handling, e.g. a missing bucket setup
            exception = new DwsOperatorException("Sync task " + taskIndex + " failed: " + throwable.getMessage(),
                throwable);
        } finally {
            // set last, so the waiting thread sees the exception before it sees the task ended
            running = false;
        }
    }

    @Override
    public String toString() {
        return "SyncDwsTask{taskIndex=" + taskIndex + ", running=" + running + ", errTableCount=" + errTableCount
            + '}';
    }
}
