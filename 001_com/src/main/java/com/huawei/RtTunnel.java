/*
 * Applies one table's batch of change buffers to the database through a DwsClient. processDataList
 * runs DDL buffers at once and collects the others. processIncData then splits the collected
 * buffers into runs of consecutive equal buffer names and picks a processor for each run through
 * getDataProcessor. It passes each run, with one shared CsvFileProcessorByStream, to
 * processKindOfData, which applies the run as a group or one buffer at a time. Runs are applied in
 * list order.
 */
package com.huawei;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.bufferprocessor.CsvFileProcessorByStream;
import com.huawei.bufferprocessor.DataBufferProcessor;
import com.huawei.dataprocessor.DataProcessor;
import com.huawei.dataprocessor.DeleteDataProcessorImpl;
import com.huawei.dataprocessor.InsertDataProcessorImpl;
import com.huawei.dataprocessor.MixDataProcessorImpl;
import com.huawei.dws.DataTupleBuffer;
import com.huawei.dws.DwsClient;
import com.huawei.dws.DwsConfiguration;
import com.huawei.dws.ModuleInfo;
import com.huawei.gds.kafka.common.exception.DwsOperatorException;
import com.huawei.gds.kafka.common.utils.CommonUtil;
import com.taldenex.cdm.stream.TableData;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtTunnel {

    private static final Logger LOGGER = LoggerFactory.getLogger(RtTunnel.class);

    /**
     * Runs every DDL buffer as soon as the loop reaches it, but applies the remaining DML buffers
     * together only after the loop, so all of the list's DDL executes before any of its DML.
     */
    public void processDataList(DwsClient client, DwsConfiguration conf,
                                List<DataTupleBuffer> dataBufferList) throws SQLException, DwsOperatorException, IOException {
        LOGGER.info("{} begin to process data [{}.{} => {}.{}], dataBufferList size is: {}",
                ModuleInfo.MODULE_PROCESS_DATA.getValue(), conf.getSourceSchema(), conf.getSourceTable(), conf.getSchema(),
                conf.getTable(), dataBufferList.size());
        List<DataTupleBuffer> dmlBufferList = new ArrayList<>();
        // Only the cache scene stops here, leaving the database untouched; any other scene that
        // differs from the default is just logged and then processed like the default one.
        if (!StreamStage.DEFAULT.getStage().equals(conf.getAppScenes())) {
            LOGGER.info("test {} scenes, cached to buffer", conf.getAppScenes());
            if (StreamStage.CACHE.getStage().equals(conf.getAppScenes())) {
                return;
            }
        }
        // A passed-in client is reused; a null one is replaced by a new client, so every call
        // below gets a non-null client.
        if (Objects.isNull(client)) {
            client = new DwsClient(conf);
            String tableName = conf.getSourceSchema() + "." + conf.getSourceTable();
            // The client is registered under the source "schema.table", the name TableData and
            // DWSApplier look clients up by, so that later batches for the same table find it.
            TableData.TABLE_CLIENT_MAP.put(tableName, client);
        }
        for (DataTupleBuffer dataBuffer : dataBufferList) {
            // Delete Update Insert
            if (!dataBuffer.getOperatorType().equals(CommonUtil.OPERATOR_DDL)) {
                dmlBufferList.add(dataBuffer);
            } else {
                // A truncate drops the DML buffers collected so far without applying them, then
                // runs; DML found later in the list is still collected and applied after the loop.
                if(dataBuffer.getBufferName().equals(CommonUtil.DDL_TRUNCATE)){
                    dmlBufferList.clear();
                    JsonElement element = new JsonParser().parse(dataBuffer.getBuffer().toString());
                    JsonObject root = element.getAsJsonObject();
                    client.processDDL(root);
                    // Skipping the rest of the iteration keeps the general DDL path below from
                    // sending the same truncate to the client a second time.
                    continue;
                }
                JsonElement element = new JsonParser().parse(dataBuffer.getBuffer().toString());
                JsonObject root = element.getAsJsonObject();
                client.processDDL(root);
            }
        }
        // A list holding only DDL, or an empty list, ends here with nothing to apply.
        if (dmlBufferList.size() > 0) {
            processData(conf, client, dmlBufferList);
        }
    }

    private void processData(DwsConfiguration conf, DwsClient client,
                             List<DataTupleBuffer> dataBufferList) throws DwsOperatorException, IOException {
        if (client != null) {
            long timer1 = System.currentTimeMillis();
            processIncData(conf, client, dataBufferList);
            long timer2 = System.currentTimeMillis();
            LOGGER.info("{} process data of [{}.{}] cost: {} ms.", ModuleInfo.MODULE_TIMER.getValue(), conf.getSchema(),
                    conf.getTable(), Math.subtractExact(timer2, timer1));
        }
    }

    /**
     * Chooses by buffer name alone: the insert and delete names get their own processors, and
     * every other name, including DataTupleBuffer's mixed default, gets MixDataProcessorImpl.
     */
    private DataProcessor getDataProcessor(DataTupleBuffer dataBuffer, DwsClient client) throws DwsOperatorException {
        DataProcessor dataProcessor;
        if (dataBuffer.getBufferName().equals(CommonUtil.DML_INSERT)) {
            dataProcessor = new InsertDataProcessorImpl(client);
        } else if (dataBuffer.getBufferName().equals(CommonUtil.DML_DELETE)) {
            dataProcessor = new DeleteDataProcessorImpl(client);
        } else {
            dataProcessor = new MixDataProcessorImpl(client);
        }
        return dataProcessor;
    }


    private void processIncData(DwsConfiguration conf, DwsClient client,
                                List<DataTupleBuffer> dataBufferList) throws DwsOperatorException, IOException {
        // 数据落盘
        DataBufferProcessor dataBufferProcessor = new CsvFileProcessorByStream();
        if (dataBufferList.size() == 1) {
            DataProcessor dataProcessor = getDataProcessor(dataBufferList.get(0), client);
            processKindOfData(conf, dataBufferList, dataBufferProcessor, dataProcessor);
            return;
        }

        // the next group starts where the previous run of equal buffer names ended
        int j;
        for (int i = 0; i < dataBufferList.size(); i = j) {
            DataTupleBuffer prevBuffer = dataBufferList.get(i);
            List<DataTupleBuffer> bufferToProcess = new ArrayList<>();
            LOGGER.debug("{} prev buffer name is {}, i is {}", ModuleInfo.MODULE_PROCESS_DATA.getValue(),
                    prevBuffer.getBufferName(), i);
            bufferToProcess.add(prevBuffer);
            // The inner loop cannot run for the last index, so without this check a trailing
            // buffer whose name differs from its predecessor would never be applied.
            if ((i + 1) == dataBufferList.size()) {
                DataProcessor dataProcessor = getDataProcessor(prevBuffer, client);
                processKindOfData(conf, bufferToProcess, dataBufferProcessor, dataProcessor);
                return;
            }
            for (j = i + 1; j < dataBufferList.size(); j++) {
                DataTupleBuffer nextBuffer = dataBufferList.get(j);
                LOGGER.debug("{} next buffer name is {}, j is {}", ModuleInfo.MODULE_PROCESS_DATA.getValue(),
                        nextBuffer.getBufferName(), j);
                if (!nextBuffer.getBufferName().equals(prevBuffer.getBufferName())) {
                    // 如果不是连续切相同的，立即处理
                    LOGGER.debug("{} different buffer name, bufferToProcess size is {}, j is {}",
                            ModuleInfo.MODULE_PROCESS_DATA.getValue(), bufferToProcess.size(), j);
                    DataProcessor dataProcessor = getDataProcessor(prevBuffer, client);
                    processKindOfData(conf, bufferToProcess, dataBufferProcessor, dataProcessor);
                    break;
                } else {
                    bufferToProcess.add(nextBuffer);
                    // 如果是最后一个更改类型的，也立即处理
                    if (j == (dataBufferList.size() - 1)) {
                        LOGGER.debug("{} last dataBufferList size is {}, j is {}",
                                ModuleInfo.MODULE_PROCESS_DATA.getValue(), dataBufferList.size(), j);
                        DataProcessor dataProcessor = getDataProcessor(prevBuffer, client);
                        processKindOfData(conf, bufferToProcess, dataBufferProcessor, dataProcessor);
                    }
                }
            }
        }
    }

    /**
     * Routes a run by its first buffer's name, relying on processIncData to give it a run that
     * shares one name; the elapsed time is logged only when no exception is thrown.
     */
    private void processKindOfData(DwsConfiguration conf,
                                   List<DataTupleBuffer> dataBufferList,
                                   DataBufferProcessor dataBufferProcessor,
                                   DataProcessor dataProcessorImpl) throws DwsOperatorException, IOException {
        long timer1 = System.currentTimeMillis();
        String bufferName = dataBufferList.get(0).getBufferName();
        // Insert and delete runs always take the multi-buffer path, whatever the configured file
        // number.
        if (bufferName.equals(CommonUtil.DML_INSERT) || bufferName.equals(CommonUtil.DML_DELETE)) {
            if (bufferName.equals(CommonUtil.DML_INSERT)) {
                dataBufferProcessor.processMultiBuffer(dataBufferList, dataProcessorImpl);
            } else if (bufferName.equals(CommonUtil.DML_DELETE)) {
                dataBufferProcessor.processMultiBuffer(dataBufferList, dataProcessorImpl);
            }
        } else {
            // For any other run the file number decides: 1 applies each buffer separately through
            // processOneBuffer, 2 to 4 apply the run together, and 0, a negative number or 5 and
            // above throw before anything in the run is applied.
            if (conf.getFileNum() == 1) {
                for (DataTupleBuffer dataBuffer : dataBufferList) {
                    dataBufferProcessor.processOneBuffer(dataBuffer, dataProcessorImpl);
                }
            } else if ((conf.getFileNum() > 1) && (conf.getFileNum() < 5)) {
                dataBufferProcessor.processMultiBuffer(dataBufferList, dataProcessorImpl);
            } else {
                throw new DwsOperatorException("file num " + conf.getFileNum() + " processData once is wrong.");
            }
        }

        long timer2 = System.currentTimeMillis();
        LOGGER.info("{} processKindOfData table [{}.{}] cost: {} ms.", ModuleInfo.MODULE_TIMER.getValue(), conf.getSchema(),
                conf.getTable(), Math.subtractExact(timer2, timer1));
    }
}
