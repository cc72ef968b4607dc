package com.huawei.dataprocessor;

import com.huawei.dws.DataTupleBuffer;
import com.huawei.dws.DwsConfiguration;
import com.huawei.gds.kafka.common.exception.DwsOperatorException;

import java.io.IOException;
import java.util.List;

import org.apache.commons.csv.CSVParser;

/**
 * Writes buffers of one kind (insert, delete or mixed) of one table into the table, through the
 * temp tables of its DwsClient. Each buffer comes with a parser over its CSV text, whose first
 * record is the header.
 */
public interface DataProcessor {
    /**
     * The configuration of the table the processor writes to.
     *
     * @return configuration of the DwsClient
     */
    DwsConfiguration getConfiguration();

    /**
     * Writes one buffer and returns when it is in the table.
     *
     * @param dataBuffer buffer to write
     * @param records    parser over the buffer's CSV
     * @throws DwsOperatorException if writing fails
     * @throws IOException if the CSV can not be read
     */
    void processData(DataTupleBuffer dataBuffer, CSVParser records) throws DwsOperatorException, IOException;

    /**
     * Writes several buffers in one go and returns when they are in the table.
     *
     * @param dataBufferList buffers to write, in order
     * @param recordsList    parsers over their CSV, one per buffer in the same order
     * @throws DwsOperatorException if writing fails
     * @throws IOException if the CSV can not be read
     */
    void processData(List<DataTupleBuffer> dataBufferList, List<CSVParser> recordsList)
            throws DwsOperatorException, IOException;
}
