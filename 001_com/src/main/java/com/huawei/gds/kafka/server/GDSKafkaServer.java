/*
 * Starts the Kafka-to-database loader. main parses the command-line configuration, rewrites the
 * classpath log4j settings for this instance, and prepares the instance and tablePosFile
 * directories. It then pushes settings into static CDCRecord flags and per-topic Avro schemas,
 * initialises the PipelineManager singleton and, when enabled, starts the monitoring HTTP server.
 * A failing step ends main with a plain return, except instance-folder creation, which only logs a
 * warning. A shutdown hook registered when the class loads drops the temporary tables of the
 * clients in TableData.TABLE_CLIENT_MAP when global temp tables are configured.
 */
package com.huawei.gds.kafka.server;

import com.huawei.dws.ConfigurationsParser;
import com.huawei.dws.DruidDataSourceUtil;
import com.huawei.dws.DwsClient;
import com.huawei.dws.DwsConfiguration;
import com.huawei.gds.kafka.common.exception.DwsOperatorException;
import com.huawei.gds.kafka.common.utils.FileUtil;
import com.huawei.gds.kafka.common.utils.PortUtils;
import com.huawei.gds.kafka.server.http.HttpServer;
import com.huawei.gds.kafka.server.http.service.MonitorService;
import com.huawei.gds.kafka.server.http.service.ServiceHolder;
import com.huawei.gds.kafka.source.CDC;
import com.huawei.gds.kafka.source.CDCRecord;
import com.huawei.util.createtable.CreateTableApp;
import com.taldenex.cdm.stream.PipelineManager;
import com.taldenex.cdm.stream.TableData;
import com.taldenex.cdm.stream.cdc.drs.OggAvroDeserializer;

import io.netty.util.internal.ThrowableUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.compress.utils.Lists;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GDSKafkaServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(GDSKafkaServer.class);

    private static final String DEFAULT_ERROR_LOG_PATH = "logs" + File.separator + "error.log";

    static {
        // The hook is registered in the static initialiser, so it exists as soon as the class
        // loads, before any configuration is parsed; with an empty client map it does nothing.
        Runtime runtime = Runtime.getRuntime();
        runtime.addShutdownHook(new Thread(() -> {
            if (TableData.TABLE_CLIENT_MAP.size() > 0) {
                try {
                    // 关闭druid连接池
                    DruidDataSourceUtil.closeDataSource();
                    LOGGER.info("GDSKafkaServer.destroyInstance: begin to drop temp table task");
                    // Only the first client's configuration decides whether temp tables are
                    // dropped; the drop statements of every client are then gathered and run
                    // through that one client.
                    Map.Entry<String, DwsClient> firstEntry = TableData.TABLE_CLIENT_MAP.entrySet()
                        .iterator().next();
                    DwsClient client = firstEntry.getValue();
                    if (client.getConfig().isUseGlobalTempTable()) {
                        List<String> dropSQLList = Lists.newArrayList();
                        for (DwsClient dwsClient : TableData.TABLE_CLIENT_MAP.values()) {
                            List<String> dropSQLs = dwsClient.constructDropSQLs(dwsClient.getConfig());
                            dropSQLList.addAll(dropSQLs);
                        }
                        client.destroyInstance(dropSQLList);
                        LOGGER.info("GDSKafkaServer.destroyInstance: drop temp table task is over");
                    }
                } catch (Exception e) {
                    LOGGER.error("GDSKafkaServer.destroyInstance.error:{}", ThrowableUtil.stackTraceToString(e));
                }
            }
        }));
    }

    public static void main(String[] args) {
        DwsConfiguration dwsConf;
        try {
            // A null result ends main without logging anything.
            dwsConf = ConfigurationsParser.parse(args);
            if (dwsConf == null) {
                return;
            }
        } catch (DwsOperatorException e) {
            LOGGER.error("parse dws config failed caused by ", e);
            return;
        }
        // 根据具体实例信息设置日志目录
        Properties props = new Properties();
        // Base settings come from log4j.properties on the classpath; a missing or unreadable file
        // stops startup.
        try (final InputStream log4jStream = GDSKafkaServer.class.getResourceAsStream("/log4j.properties")) {
            props.load(log4jStream);
        } catch (Throwable throwable) {
            LOGGER.error("load log4j stream failed caused by", throwable);
            return;
        }

        // Replaces the root logger with the configured level and the logfile, stdout and error
        // appenders, and points the error appender at <instance>/logs/error.log, so each instance
        // logs into its own directory.
        props.setProperty("log4j.rootLogger", dwsConf.getLogLevel() + ", logfile, stdout, error");
        props.setProperty("log4j.appender.logfile.File", dwsConf.getLogFilePath());
        props.setProperty("log4j.appender.error.File", dwsConf.getInstancePath() + File.separator
                + DEFAULT_ERROR_LOG_PATH);
        PropertyConfigurator.configure(props);

        // A failure here is only logged, but File.mkdir below creates just the last path element,
        // so it then fails if the instance directory is still absent, and that does stop startup.
        if (!FileUtil.createInstancePath(CreateTableApp.class, dwsConf.getInstancePath())) {
            LOGGER.warn("Create Instance folder failed.");
        }

        // 创建tablePosFile文件夹
        File tablePosDir = new File(dwsConf.getInstancePath() + File.separator + "tablePosFile");
        if (!tablePosDir.exists()) {
            if (tablePosDir.mkdir()) {
                LOGGER.info("create table pos file dir success: {}", tablePosDir);
            } else {
                LOGGER.info("create table pos file dir failed: {}", tablePosDir);
                return;
            }
        }
        try {
            // Must run before setTopicAvroSchemaFile, which calls equalsIgnoreCase on the event
            // type without a null check; a null type is rejected here first. The error is already
            // logged inside.
            setSharedConf(dwsConf);
        } catch (DwsOperatorException e) {
            return;
        }

        if (!setTopicAvroSchemaFile(dwsConf)) {
            return;
        }
        try {
            // Called only once the shared flags and topic schemas are in place; it is given an
            // empty Properties object.
            PipelineManager.getInstance().init(dwsConf, new Properties());
        } catch (DwsOperatorException e) {
            LOGGER.error("pipeline init failed");
            return;
        }

        if (dwsConf.isHttpserverEnable()) {
            ServiceHolder.register(MonitorService.PATH, new MonitorService());
            // the next free port from the configured one, saved to <instance>/gds-kafka.host
            dwsConf.setHttpserverPort(PortUtils.getUsablePort(dwsConf.getHttpserverPort()));
            PortUtils.saveUsingPort(dwsConf.getInstancePath(), dwsConf.getHttpserverPort());
            new HttpServer().startHttpServer(dwsConf.getHttpserverPort());
        }
    }

    /**
     * For OGG Avro sources, pairs the comma-separated topic and schema lists by position: topics
     * "t1,t2" with schemas "s1,s2" register t1 with s1 and t2 with s2, while two topics and one
     * schema return false. Other event types return true without reading either list. Entries are
     * not trimmed, so "t1, t2" passes " t2" as the second topic.
     */
    private static boolean setTopicAvroSchemaFile(DwsConfiguration dwsConf) {
        try {
            // This comparison ignores case, unlike the exact equals checks in setSharedConf.
            if (!dwsConf.getSourceEventType().equalsIgnoreCase(CDC.Const.OGG_AVRO_OP)) {
                return true;
            }

            String[] topics = dwsConf.getKafkaConsumerTopic().split(",");
            String[] avroSchemas = dwsConf.getOggAvroSchemas().split(",");

            if (topics.length != avroSchemas.length) {
                LOGGER.error("Invalid avro schema files input");
                return false;
            }

            for (int i = 0; i < topics.length; i++) {
                String topic = topics[i];
                String avroSchema = avroSchemas[i];

                OggAvroDeserializer.setTopicSchema(topic, avroSchema);
            }

            return true;
        } catch (IOException e) {
            LOGGER.error("Failed to read avro schema file");
            return false;
        }
    }

    /**
     * 将配置传递到线程共享的变量中
     */
    private static void setSharedConf(DwsConfiguration dwsConf) throws DwsOperatorException {
        // The configured extend-field flag is set first and then forced to false for the event
        // types below, so those later assignments win.
        CDCRecord.setNeedExtendField(dwsConf.getIsNeedExtendFields());
        String eventCategory = dwsConf.getSourceEventType();
        if (eventCategory == null) {
            LOGGER.error("Invalid event type param input, should not be null");
            throw new DwsOperatorException("Invalid event type param input, should not be null");
        }
        // 这些事件类型不需要扩展字段，并直接入库
        if (eventCategory.equals(CDC.Const.CDL_JSON)
            || eventCategory.equals(CDC.Const.INDUSTRIAL_IOT_JSON_UNI_TO_MULTI)
            || eventCategory.equals(CDC.Const.INDUSTRIAL_IOT_EVENT_JSON_INDE_TABLE)
            || eventCategory.equals(CDC.Const.INDUSTRIAL_IOT_RECURSION_JSON)) {
            // Only this group also switches the configuration to direct insertion.
            CDCRecord.setNeedExtendField(false);
            dwsConf.setIsInsertToDatabaseDirectly(true);
        }
        // These types only lose the extend fields; the insert mode stays as configured.
        if (eventCategory.equals(CDC.Const.YARN_JSON) || eventCategory.equals(CDC.Const.INDUSTRIAL_IOT_JSON)
            || eventCategory.equals(CDC.Const.BEIJINGAUTO_ALARM_JSON)
            || eventCategory.equals(CDC.Const.INDUSTRIAL_IOT_EVENT_JSON)) {
            CDCRecord.setNeedExtendField(false);
        }
        CDCRecord.setSupportDDL(dwsConf.getAppSupportDDL());

        CDCRecord.setExtendOpTsFormat(dwsConf.getExtendOpTsFormat());
        CDCRecord.setExtendCurrTsFormat(dwsConf.getExtendCurrTsFormat());
    }
}
