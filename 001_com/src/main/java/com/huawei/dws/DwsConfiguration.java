package com.huawei.dws;

import com.huawei.StreamStage;
import com.huawei.gds.kafka.common.utils.CommonUtil;
import com.huawei.tableconfig.TableConfiguration;

import lombok.Getter;
import lombok.Setter;

/**
 * Settings of the streaming server, filled by ConfigurationsParser.parse. Each pipeline and each
 * table works on its own clone; ConfigurationsParser.reparseConfigFile then sets the source and
 * target table and the column mappings on that clone.
 *
 * Every setting that the pipeline setup dereferences or unboxes starts with a non-null default,
 * so a configuration built without the parser is usable as well. No toString is generated, so
 * the passwords never reach a log through this object.
 */
@Getter
@Setter
public class DwsConfiguration implements Configuration, Cloneable {
    // 实例目录, holds the offset files, tablePosFile/ and the logs
    private String instancePath;
    // log level of the root logger
    private String logLevel = "INFO";
    // file of the logfile appender
    private String logFilePath;

    // target database: host:port list, database, user and password
    private String hostPorts;
    private String databaseName;
    private String userName;
    private String password;
    // connection pool sizes
    private int dataSourceInitialSize = 20;
    /**
     * The pool opens 20 connections at start and grows to at most 100; keep the initial size
     * within the maximum.
     */
    private int dataSourceMaxActive = 100;

    // target schema for source tables the table mapping file does not map
    private String dwsSchema;
    // table mapping file: source schema.table to target schema.table and column mappings
    private String inputTableMappingFilePath;

    // the table being written, set per table by reparseConfigFile
    private String sourceSchema;
    private String sourceTable;
    private String schema;
    private String table;
    // column mappings of the table being written; null when all columns map by name
    private TableConfiguration tableConfiguration;

    // Kafka consumer
    private String kafkaServers;
    private String kafkaConsumerTopic;
    private String kafkaConsumerGroupId;
    private String kafkaPartitionRange;
    private String kafkaConsumerStrategy = "COMMITTED";
    private String maxPollRecords = "500";
    private String kafkaType;
    private int iotConsumerNum;
    private String kafkaUsername;
    private String kafkaPassword;

    // Kafka security
    private Boolean kafkaClientSecurityMode = Boolean.FALSE;
    private String saslKerberosServiceName;
    private String kerberosDomainName;
    private String securityProtocol;
    private String javaSecurityLoginConf;
    private String principle;
    private String zookeeperServerPrincipal;
    private String javaSecurityKrb5Conf;
    private String keytab;
    private String authType;
    private String kafkaSSLTrustStoreLocation;
    private String kafkaSSLTrustStorePassword;
    private String saslMechanism;
    private String kafkaSSLEndPointIdentificationAlgorithm;
    private String kafkaSSLEnabledProtocols;

    // event source
    private String sourceEventType;
    private String sourceClass;
    private String oggAvroSchemas;
    private String dateFormat = "";
    /**
     * The quoted T and Z are literal text, so this pattern reads no zone offset from the Z.
     */
    private String iiotTimestampPattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    // run mode, offsets and batching
    private String appMode = "DEFAULT";
    private Integer partition;
    private Long offsetBegin = 0L;
    /**
     * 0 and Long.MAX_VALUE are the widest bounds a Kafka offset can take.
     */
    private Long offsetEnd = Long.MAX_VALUE;
    private Boolean forceOffset = Boolean.FALSE;
    private String errTablePolicy = "block";
    // seconds without new data before the cached data is written
    private Long appDataHungryTime = 5L;
    private int appEventsBatchSize = 1000;
    private String appScenes = StreamStage.DEFAULT.getStage();

    // writing
    private Boolean appSupportDDL = Boolean.FALSE;
    private String dbType;
    /**
     * Lombok names the accessors of a Boolean field starting with "is" getIsFilterCol and
     * setIsFilterCol. Turning this or the other is-prefixed Boolean fields into a primitive
     * boolean would rename the getter to isFilterCol.
     */
    private Boolean isFilterCol = Boolean.TRUE;
    private int threadCount = 1;
    private int maxSyncThread = 5;
    private int fileNum = 1;
    private boolean useGlobalTempTable;
    private Boolean isLeastLog = Boolean.FALSE;
    private String leastLogFlag;
    private Boolean isInsertToDatabaseDirectly = Boolean.FALSE;
    private String opDelFlag;
    // the CSV the applier builds: a header line, fields joined with commas
    private Boolean csvHeaderExist = Boolean.TRUE;
    private String opCsvColumnSeparator = CommonUtil.COLUMN_SEPRATOR;

    // extension columns of the target tables
    private Boolean isNeedExtendFields = Boolean.TRUE;
    private String sourceName;
    private String operateTypeName;
    private String operateTimeName;
    private String currentTimeName;
    private String operatePositionName;
    private String positionName;
    private String extendOpTsFormat;
    private String extendCurrTsFormat;

    // monitoring
    private boolean monitorEnable;
    private boolean exitSystemWhenPipelineStop;
    private boolean httpserverEnable;
    private int httpserverPort = 8080;

    /**
     * The copy gets its own table configuration, so changing the mappings of one table never
     * shows in another; all other fields are strings, boxed values or primitives.
     */
    @Override
    public DwsConfiguration clone() throws CloneNotSupportedException {
        // super.clone copies every field by reference; only the table configuration needs a new
        // object.
        DwsConfiguration copy = (DwsConfiguration) super.clone();
        if (tableConfiguration != null) {
            copy.tableConfiguration = new TableConfiguration(tableConfiguration.getTableColumnMappingList());
        }
        return copy;
    }
}
