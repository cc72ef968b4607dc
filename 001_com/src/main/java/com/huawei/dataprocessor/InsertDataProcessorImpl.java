package com.huawei.dataprocessor;

import com.huawei.dws.DataTupleBuffer;
import com.huawei.dws.DwsClient;
import com.huawei.gds.kafka.common.exception.DwsOperatorException;
import com.huawei.processortask.InsertFileProcessorTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.csv.CSVParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes buffers holding only inserts: one InsertFileProcessorTask per buffer, each reading its
 * buffer itself.
 */
public class InsertDataProcessorImpl extends AbstractDataProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(InsertDataProcessorImpl.class);

    /**
     * InsertDataProcessorImpl construction
     *
     * @param client client of the target table, its temp table set up
     * @throws DwsOperatorException if the client is null
     */
    public InsertDataProcessorImpl(DwsClient client) throws DwsOperatorException {
        super(client);
    }

    @Override
    public void processData(DataTupleBuffer dataBuffer, CSVParser records) throws DwsOperatorException, IOException {
        // A single buffer goes through the list path, so one and several buffers are written the
        // same way, one task per buffer.
        processData(Collections.singletonList(dataBuffer), Collections.singletonList(records));
    }

    @Override
    public void processData(List<DataTupleBuffer> dataBufferList, List<CSVParser> recordsList)
            throws DwsOperatorException, IOException {
        // the tasks read the buffers themselves
        closeRecords(recordsList);
        List<InsertFileProcessorTask> tasks = new ArrayList<>();
        for (DataTupleBuffer dataBuffer : dataBufferList) {
            // Each task gets the shared client and configuration, plus its own buffer, which it
            // reads without the parser.
            tasks.add(new InsertFileProcessorTask(conf, client, dataBuffer));
        }
        LOGGER.debug("insert {} buffers of [{}.{}]", tasks.size(), conf.getSchema(), conf.getTable());
        // The buffers are written in parallel on at most getThreadCount() threads, and further
        // tasks wait in the queue. An empty buffer list returns without starting any thread.
        runTasks(tasks, "INSERT");
    }
}
