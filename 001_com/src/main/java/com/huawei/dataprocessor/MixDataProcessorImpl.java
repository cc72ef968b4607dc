package com.huawei.dataprocessor;

import com.huawei.dws.DataTupleBuffer;
import com.huawei.dws.DwsClient;
import com.huawei.gds.kafka.common.exception.DwsOperatorException;
import com.huawei.processortask.MixFileProcessorTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.csv.CSVParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes buffers mixing inserts, updates and deletes. With one thread a single MixFileProcessorTask
 * reads the CSV; with more, the rows are read once and each of getThreadCount() tasks takes those
 * whose distribution key hashes to its thread.
 */
public class MixDataProcessorImpl extends AbstractDataProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(MixDataProcessorImpl.class);

    private static final String THREAD_NAME = "MIX";

    /**
     * MixDataProcessorImpl construction
     *
     * @param client client of the target table, its temp table set up
     * @throws DwsOperatorException if the client is null
     */
    public MixDataProcessorImpl(DwsClient client) throws DwsOperatorException {
        super(client);
    }

    @Override
    public void processData(DataTupleBuffer dataBuffer, CSVParser records) throws DwsOperatorException, IOException {
        // With a single thread there is nothing to split by hash, so one task reads the parser
        // directly.
        if (getThreadCount() == 1) {
            runTasks(Collections.singletonList(new MixFileProcessorTask(conf, client, records)), THREAD_NAME);
        } else {
            processByHash(Collections.singletonList(records));
        }
    }

    @Override
    public void processData(List<DataTupleBuffer> dataBufferList, List<CSVParser> recordsList)
            throws DwsOperatorException, IOException {
        // Returning here keeps the single-buffer path from calling get(0) on an empty list.
        if (recordsList.isEmpty()) {
            return;
        }
        // Only the first buffer is passed on; recordsList holds one parser per buffer in the same
        // order.
        if (recordsList.size() == 1) {
            processData(dataBufferList.get(0), recordsList.get(0));
        } else if (getThreadCount() == 1) {
            // One task reads every parser in turn on one thread.
            runTasks(Collections.singletonList(new MixFileProcessorTask(conf, client, recordsList, true)),
                    THREAD_NAME);
        } else {
            processByHash(recordsList);
        }
    }

    private void processByHash(List<CSVParser> recordsList) throws DwsOperatorException, IOException {
        // the tasks share one list of rows, filled before they start
        List<List<String>> infoList = new ArrayList<>();
        List<MixFileProcessorTask> tasks = new ArrayList<>();
        // runHashedTasks requires exactly getThreadCount() tasks, one for each hash number.
        for (int i = 0; i < getThreadCount(); i++) {
            tasks.add(new MixFileProcessorTask(conf, client, infoList));
        }
        for (CSVParser records : recordsList) {
            // The first task only serves as the reader. Every row lands in infoList, which all the
            // tasks share, before any thread starts, so the threads only read the list.
            tasks.get(0).getDataListFromCsv(records, infoList);
        }
        // When there are no rows, no threads are created.
        if (infoList.isEmpty()) {
            LOGGER.info("no rows to write to [{}.{}]", conf.getSchema(), conf.getTable());
            return;
        }
        LOGGER.debug("mix {} rows of [{}.{}] on {} threads", infoList.size(), conf.getSchema(), conf.getTable(),
                tasks.size());
        runHashedTasks(tasks, THREAD_NAME);
    }
}
