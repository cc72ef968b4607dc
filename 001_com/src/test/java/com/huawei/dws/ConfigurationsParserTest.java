/*
 * Tests ConfigurationsParser.parse, which turns an argument array into a DwsConfiguration, and
 * reparseConfigFile, which narrows a copy of that configuration to one source table. Each test
 * starts from requiredArgs and adds, removes or replaces option/value pairs, then checks the
 * getters. The tests show four outcomes: values are kept or have their case changed, absent
 * options get defaults, a missing required option gives null rather than an exception, and an
 * out-of-range file count throws DwsOperatorException. The mapping test parses once, then gives
 * each source table its own clone, so one table's reparse never changes another's.
 */
package com.huawei.dws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.gds.kafka.common.exception.DwsOperatorException;
import com.huawei.tableconfig.TableColumnMapping;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Command-line parsing of the streaming server and the per-table narrowing by the table mapping
 * file.
 */
class ConfigurationsParserTest {
    /**
     * JUnit gives each test a fresh folder. It serves as the instance path, which the default log
     * path is built from, and it holds the mapping file.
     */
    @TempDir
    File instanceDir;

    /**
     * Each call returns a new mutable list, so a test can change it freely. Options sit at even
     * indexes with their value right after them, and the removal loop below depends on that
     * layout.
     */
    private List<String> requiredArgs() {
        return new ArrayList<>(Arrays.asList("-INSTANCEPATH", instanceDir.getPath(), "-DWS_H", "127.0.0.1:8000",
                "-DWS_U", "dbadmin", "-DWS_P", "secret", "-DWS_D", "gaussdb", "-KS", "127.0.0.1:9092",
                "-TOPIC", "t1,t2"));
    }

    private static DwsConfiguration parse(List<String> args) throws Exception {
        return ConfigurationsParser.parse(args.toArray(new String[0]));
    }

    @Test
    void parsesFullOptionSet() throws Exception {
        List<String> args = requiredArgs();
        // The values are mixed in case on purpose, so the asserts below can show which settings
        // are upper-cased and which are lower-cased.
        args.addAll(Arrays.asList("-DWS_S", "ods", "-SOURCE_EVENT_TYPE", "cdc.drs.json", "-GROUP_ID", "g1,g2",
                "-KAFKA_PARTITION_RANGE", "0-2,3", "-KAFKA_CONSUMER_STRATEGY", "earliest",
                "-KAFKA_MAX_POLL_RECORDS", "200", "-APP_TABLE_ERROR_HANDLE_POLICY", "NON-BLOCK",
                "-APP_FORCE_OFFSET", "true", "-SUPPORT_DDL", "true", "-SRC_TYPE", "MySQL", "-IS_FILTER_COL", "false",
                "-APP_DATA_HUNGRY_TIME", "10", "-APP_EVENTS_BATCH", "300", "-APP_STREAM_STAGE", "CACHE",
                "-THREAD_COUNT", "4", "-MAX_SYNC_THREAD", "8", "-FILE_NUM", "3", "-USE_GLOBAL_TEMP_TABLE", "true",
                "-IS_LEAST_LOG", "true", "-LEAST_LOG_FLAG", "#NA#", "-FLAG", "is_deleted",
                "-EXTEND_FIELD_SOURCE_NAME", "cdc_source", "-EXTEND_FIELD_POS_NAME", "cdc_pos",
                "-KAFKA_USERNAME", "kuser", "-KAFKA_PASSWORD", "kpwd", "-SSL_TRUSTSTORE_LOCATION", "/tmp/ts.jks",
                "-SSL_TRUSTSTORE_PASSWORD", "tspwd", "-LOG_LEVEL", "debug", "-HTTPSERVER_ENABLE", "true",
                "-HTTPSERVER_PORT", "18080", "-APP_DATA_SOURCE_INITIAL_SIZE", "2", "-APP_DATA_SOURCE_MAX_ACTIVE", "9"));
        DwsConfiguration conf = parse(args);

        assertNotNull(conf);
        assertEquals("127.0.0.1:8000", conf.getHostPorts());
        assertEquals("secret", conf.getPassword());
        assertEquals("ods", conf.getDwsSchema());
        assertEquals("g1,g2", conf.getKafkaConsumerGroupId());
        assertEquals("0-2,3", conf.getKafkaPartitionRange());
        // Traced from the asserts: "earliest" becomes EARLIEST and "debug" becomes DEBUG, while
        // "NON-BLOCK", "MySQL" and "CACHE" come back lower case.
        assertEquals("EARLIEST", conf.getKafkaConsumerStrategy());
        assertEquals("200", conf.getMaxPollRecords());
        assertEquals("non-block", conf.getErrTablePolicy());
        assertEquals("mysql", conf.getDbType());
        assertEquals("cache", conf.getAppScenes());
        assertEquals(3, conf.getFileNum());
        assertEquals(4, conf.getThreadCount());
        assertEquals("DEBUG", conf.getLogLevel());
        assertEquals(18080, conf.getHttpserverPort());
        assertTrue(conf.getForceOffset() && conf.getAppSupportDDL() && conf.getIsLeastLog()
                && conf.isUseGlobalTempTable() && conf.isHttpserverEnable());
        assertFalse(conf.getIsFilterCol());
        // a user with a password and a truststore with its password mean SASL over SSL
        assertEquals("SASL_SSL", conf.getSecurityProtocol());
        // PLAIN goes with the username and password that made the protocol SASL_SSL.
        assertEquals("PLAIN", conf.getSaslMechanism());
        assertEquals("tspwd", conf.getKafkaSSLTrustStorePassword());
        assertEquals("https", conf.getKafkaSSLEndPointIdentificationAlgorithm());
        // Client security mode stays off even though a security protocol was derived.
        assertFalse(conf.getKafkaClientSecurityMode());

        // a protocol given stays, e.g. Kerberos over SSL: a truststore and no user
        List<String> kerberosSsl = requiredArgs();
        kerberosSsl.addAll(Arrays.asList("-SSL_TRUSTSTORE_LOCATION", "/tmp/ts.jks", "-SSL_TRUSTSTORE_PASSWORD", "tspwd",
                "-SECURITY_PROTOCOL", "SASL_SSL"));
        // Here there is no -KAFKA_USERNAME, so the SASL_SSL result can only come from the
        // -SECURITY_PROTOCOL value given.
        assertEquals("SASL_SSL", parse(kerberosSsl).getSecurityProtocol());
    }

    @Test
    void missingRequiredOptionGivesNull() throws Exception {
        // With no arguments at all, parse returns null rather than throwing.
        assertNull(ConfigurationsParser.parse(new String[0]));
        for (String option : Arrays.asList("-INSTANCEPATH", "-DWS_P", "-KS", "-TOPIC")) {
            List<String> args = requiredArgs();
            int pos = args.indexOf(option);
            // subList(pos, pos + 2).clear() removes the option together with its value. For
            // example, -KS sits at index 10, so indexes 10 and 11 go and -TOPIC shifts down to
            // index 10.
            args.subList(pos, pos + 2).clear();
            // The option is the assertion message, so a failure names the pair that was removed.
            assertNull(parse(args), option);
        }
        // required only in some settings
        List<String> ddl = requiredArgs();
        ddl.addAll(Arrays.asList("-SUPPORT_DDL", "true"));
        // With only the base arguments, adding DDL support is enough to make parse return null.
        assertNull(parse(ddl));
        List<String> onlyConsume = requiredArgs();
        // Even a single topic, only_consume mode and an interest partition together still give
        // null, so that mode needs more than these options.
        onlyConsume.set(onlyConsume.indexOf("t1,t2"), "t1");
        onlyConsume.addAll(Arrays.asList("-APP_MODE", "only_consume", "-INTEREST_PARTITION", "0"));
        assertNull(parse(onlyConsume));
    }

    @Test
    void defaultsKeepPipelineSettingsSet() throws Exception {
        DwsConfiguration conf = parse(requiredArgs());

        assertNotNull(conf);
        assertNull(conf.getSourceEventType());
        // The defaults below are what the pipeline runs with when only the required options are
        // given.
        assertEquals("COMMITTED", conf.getKafkaConsumerStrategy());
        assertEquals("500", conf.getMaxPollRecords());
        assertEquals("DEFAULT", conf.getAppMode());
        assertEquals("default", conf.getAppScenes());
        assertEquals("block", conf.getErrTablePolicy());
        assertEquals("", conf.getDateFormat());
        assertNotNull(conf.getIiotTimestampPattern());
        assertEquals(Long.valueOf(0L), conf.getOffsetBegin());
        // With no offsets given, the range runs from 0 up to Long.MAX_VALUE.
        assertEquals(Long.valueOf(Long.MAX_VALUE), conf.getOffsetEnd());
        assertEquals(Long.valueOf(5L), conf.getAppDataHungryTime());
        assertFalse(conf.getAppSupportDDL() || conf.getForceOffset() || conf.getKafkaClientSecurityMode());
        assertTrue(conf.getCsvHeaderExist());
        assertEquals(",", conf.getOpCsvColumnSeparator());
        assertEquals(1, conf.getFileNum());
        assertEquals(1, conf.getThreadCount());
        assertEquals("PLAINTEXT", conf.getSecurityProtocol());
        // The log path is built from the instance path as <instance>/logs/gds-kafka.log.
        assertEquals(instanceDir.getPath() + File.separator + "logs" + File.separator + "gds-kafka.log",
                conf.getLogFilePath());
        assertNull(conf.getInputTableMappingFilePath());

        List<String> badFileNum = requiredArgs();
        badFileNum.addAll(Arrays.asList("-FILE_NUM", "5"));
        // A bad value throws instead of returning null, unlike a missing option; -FILE_NUM 3 was
        // accepted in the first test.
        assertThrows(DwsOperatorException.class, () -> parse(badFileNum));
    }

    @Test
    void reparseConfigFileByTableMappingFile() throws Exception {
        File mappingFile = new File(instanceDir, "mapping.txt");
        // The whitelist holds "# source => target" header lines. Each header is followed by column
        // lines of the form target=source, and the right side may be an expression such as now().
        // The blacklist lists source tables by schema.table.
        Files.write(mappingFile.toPath(), Arrays.asList(
                "/*whitelist*/",
                "# SRC.ORDERS => dw.orders",
                "orders.id=ORDERS.ID",
                "orders.total=ORDERS.AMOUNT",
                "orders.load_time=now()",
                "# src.customers => dw.customers_copy",
                "customers_copy.*=customers.*",
                "/*blacklist*/",
                "src.audit_log"), StandardCharsets.UTF_8);
        List<String> args = requiredArgs();
        args.addAll(Arrays.asList("-DWS_S", "ods", "-INPUT_TABLE_MAPPING_FILE", mappingFile.getPath()));
        DwsConfiguration conf = parse(args);
        // Each reparseConfigFile call below gets its own clone of the one parsed configuration.
        ConfigurationsParser parser = new ConfigurationsParser();

        // mapped with column lines, one of them an SQL expression
        DwsConfiguration orders = conf.clone();
        // Looking up "src"/"orders" finds the header SRC.ORDERS, yet the source schema comes back
        // as written in the header.
        assertTrue(parser.reparseConfigFile(orders, "src", "orders"));
        assertEquals("SRC", orders.getSourceSchema());
        assertEquals("dw", orders.getSchema());
        assertEquals("orders", orders.getTable());
        List<TableColumnMapping> mappings = orders.getTableConfiguration().getTableColumnMappingList();
        // The three column lines keep file order: id, total, load_time.
        assertEquals(3, mappings.size());
        assertEquals("AMOUNT", mappings.get(1).getSourceColumnName());
        // Target column names come back double-quoted; source names come back as written.
        assertEquals("\"total\"", mappings.get(1).getTargetColumnName());
        assertNull(mappings.get(1).getFunction());
        assertEquals("\"load_time\"", mappings.get(2).getTargetColumnName());
        // now() is stored as the function, with no source column asserted for it.
        assertEquals("now()", mappings.get(2).getFunction());

        // mapped table by table, all columns by name
        DwsConfiguration customers = conf.clone();
        assertTrue(parser.reparseConfigFile(customers, "src", "customers"));
        assertEquals("customers_copy", customers.getTable());
        // A * = * line maps the table name only, so no column configuration is set.
        assertNull(customers.getTableConfiguration());

        // unmapped: the DWS_S schema and the source table name
        DwsConfiguration items = conf.clone();
        assertTrue(parser.reparseConfigFile(items, "src", "items"));
        // An unmapped table falls back to the DWS_S schema and keeps its source name.
        assertEquals("ods", items.getSchema());
        assertEquals("items", items.getTable());
        assertNull(items.getTableConfiguration());

        // blacklisted, and unmapped without DWS_S: no target
        assertFalse(parser.reparseConfigFile(conf.clone(), "src", "audit_log"));
        DwsConfiguration noSchema = conf.clone();
        noSchema.setDwsSchema(null);
        // Without DWS_S, an unmapped table has no schema to fall back on and returns false.
        assertFalse(parser.reparseConfigFile(noSchema, "src", "items"));
        // A mapped table still resolves because its header names the target schema "dw".
        assertTrue(parser.reparseConfigFile(noSchema, "src", "orders"));
    }

}
