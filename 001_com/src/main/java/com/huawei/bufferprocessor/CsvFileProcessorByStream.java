/*
 * Wraps each buffer's text in a commons-csv parser in memory and passes buffer and parser to the
 * DataProcessor, logging how long the call took. The multi-buffer path builds every parser first,
 * then makes a single processData call with buffers and parsers in matching order. The parsers are
 * handed over unread and unclosed.
 */
package com.huawei.bufferprocessor;

import com.google.common.io.CharSource;
import com.huawei.dataprocessor.DataProcessor;
import com.huawei.dws.DataTupleBuffer;
import com.huawei.dws.DwsConfiguration;
import com.huawei.dws.ModuleInfo;
import com.huawei.gds.kafka.common.exception.DwsOperatorException;
import com.huawei.gds.kafka.common.utils.CommonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the buffers as CSV streams straight from their text, without writing files, and hands the
 * parsers to the processor. The format is the one DwsClient reads the header with: the configured
 * column separator (U+0001 when none is set), double quotes, backslash escapes, the header first.
 */
public class CsvFileProcessorByStream implements DataBufferProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(CsvFileProcessorByStream.class);

    @Override
    public void processOneBuffer(DataTupleBuffer dataBuffer, DataProcessor dataProcessor)
            throws DwsOperatorException, IOException {
        long timer1 = System.currentTimeMillis();
        CSVParser records = readCsvBuffer(dataBuffer, dataProcessor.getConfiguration());
        dataProcessor.processData(dataBuffer, records);
        long timer2 = System.currentTimeMillis();
        // subtractExact throws instead of wrapping if the difference ever overflows a long.
        LOGGER.info("{} process one buffer {} of [{}.{}] records: {} cost: {} ms.", ModuleInfo.MODULE_TIMER.getValue(),
                dataBuffer.getBufferName(), dataBuffer.getSchemaName(), dataBuffer.getTableName(),
                dataBuffer.getRecordCount(), Math.subtractExact(timer2, timer1));
    }

    @Override
    public void processMultiBuffer(List<DataTupleBuffer> dataBufferList, DataProcessor dataProcessor)
            throws DwsOperatorException, IOException {
        // Null or empty input returns before the processor is called, so nothing is timed or
        // logged.
        if (dataBufferList == null || dataBufferList.isEmpty()) {
            return;
        }
        long timer1 = System.currentTimeMillis();
        List<CSVParser> recordsList = new ArrayList<>();
        for (DataTupleBuffer dataBuffer : dataBufferList) {
            // Parsers are built in list order, so each one sits at the index of its buffer.
            recordsList.add(readCsvBuffer(dataBuffer, dataProcessor.getConfiguration()));
        }
        dataProcessor.processData(dataBufferList, recordsList);
        long timer2 = System.currentTimeMillis();
        // Only the first buffer's name is logged, together with the number of buffers.
        LOGGER.info("{} process {} buffers {} cost: {} ms.", ModuleInfo.MODULE_TIMER.getValue(),
                dataBufferList.size(), dataBufferList.get(0).getBufferName(), Math.subtractExact(timer2, timer1));
    }

    private CSVParser readCsvBuffer(DataTupleBuffer dataBuffer, DwsConfiguration conf) throws IOException {
        char separator;
        if (conf.getOpCsvColumnSeparator() == null) {
            separator = CommonUtil.DATA_SEPRATOR;
        } else {
            // Only the first character of the configured separator is used, e.g. ";;" splits on
            // ';'.
            separator = conf.getOpCsvColumnSeparator().toCharArray()[0];
        }

        // reads the live builder, so the buffer must not change while it is processed
        BufferedReader bReader = new BufferedReader(CharSource.wrap(dataBuffer.getBuffer()).openStream());
        // No header option is set, so the header line comes back as the first record. The record
        // separator only affects printing; the parser accepts \n, \r\n or \r line ends.
        return CSVFormat.newFormat(separator)
                .withQuote('\"').withEscape('\\').withRecordSeparator("\n")
                .parse(bReader);
    }
}
