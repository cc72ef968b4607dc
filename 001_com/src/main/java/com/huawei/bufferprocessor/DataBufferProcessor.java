package com.huawei.bufferprocessor;

import com.huawei.dataprocessor.DataProcessor;
import com.huawei.dws.DataTupleBuffer;
import com.huawei.gds.kafka.common.exception.DwsOperatorException;

import java.io.IOException;
import java.util.List;

/**
 * Turns buffered CSV text into the input of a DataProcessor and has it written.
 */
public interface DataBufferProcessor {
    /**
     * Writes one buffer.
     *
     * @param dataBuffer    buffer whose first line is the CSV header
     * @param dataProcessor processor of the buffer's kind
     * @throws DwsOperatorException if writing fails
     * @throws IOException if the buffer can not be read
     */
    void processOneBuffer(DataTupleBuffer dataBuffer, DataProcessor dataProcessor)
            throws DwsOperatorException, IOException;

    /**
     * Writes several buffers of one kind in one go.
     *
     * @param dataBufferList buffers, each with its CSV header as first line
     * @param dataProcessor  processor of the buffers' kind
     * @throws DwsOperatorException if writing fails
     * @throws IOException if a buffer can not be read
     */
    void processMultiBuffer(List<DataTupleBuffer> dataBufferList, DataProcessor dataProcessor)
            throws DwsOperatorException, IOException;
}
