package com.taldenex.cdm.stream;

import com.huawei.gds.kafka.common.exception.DwsOperatorException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;

/**
 * Writes the events of one pipeline into the target. A pipeline polls its event source and hands
 * each batch to commit, which returns the offset to resume from.
 */
public interface Applier {
    /**
     * Returns the configuration given through config.
     *
     * @return the applier configuration
     */
    Configuration getConfig();

    /**
     * Takes the pipeline configuration; the applier may add its own keys before keeping it.
     *
     * @param config pipeline configuration
     */
    void config(Configuration config);

    /**
     * Called before each commit.
     */
    void preCommit();

    /**
     * Called after each successful commit.
     */
    void postCommit();

    /**
     * Writes a batch of events. A null batch is allowed only when tableData is hungry: the data
     * already buffered is then written and committed.
     *
     * @param events the events of this batch, in offset order, or null
     * @param tableData the buffered state of the pipeline
     * @return the offset after the last event of the batch
     * @throws DwsOperatorException if writing fails and the table error policy blocks
     * @throws SQLException on a database error
     * @throws IOException on an offset or audit file error
     * @throws InterruptedException if interrupted while waiting for the writers
     * @throws IllegalAccessException if a table header or configuration copy is invalid
     */
    String commit(List<StreamEvent> events, TableData tableData)
        throws DwsOperatorException, SQLException, IOException, InterruptedException, IllegalAccessException;

    /**
     * Called when a commit failed and the pipeline stops.
     */
    void rollback();

    /**
     * Called once when the pipeline is stopped.
     */
    void close();

    /**
     * Reports how the pipeline loop ended.
     *
     * @param runSuccess true if the loop ended without an error
     */
    void runSuccess(Boolean runSuccess);
}
