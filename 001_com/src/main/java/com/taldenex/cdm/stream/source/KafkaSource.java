/*
 * Reads records from one Kafka topic partition for a stream job, wraps each as a StreamEvent whose
 * sequence is the record offset, and commits offsets back to the consumer group by hand. The
 * constructor reads the configuration, builds a KafkaConsumer with auto commit turned off and with
 * optional SASL, SSL and Kerberos settings, then calls subscribe. subscribePartition assigns the
 * partition and picks the start offset from one of these: the group's committed offset, a local
 * offset file, a per-table break point file, the partition start or end, or a configured begin
 * offset. It makes up to ten attempts. poll, commit and the offset setup share the one consumer,
 * and most of them are synchronized on the instance; a failed poll closes and rebuilds the
 * consumer.
 */
package com.taldenex.cdm.stream.source;

import com.huawei.StreamStage;
import com.huawei.gds.kafka.common.enums.KafkaTypeEnum;
import com.huawei.gds.kafka.source.CDC;
import com.huawei.gds.kafka.source.IGDSKafkaEventSource;
import com.huawei.util.SourceUtil;
import com.taldenex.cdm.stream.StreamEvent;

import io.netty.util.internal.ThrowableUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.sqoop.security.authentication.KafkaLoginUtil;
import org.apache.sqoop.security.authentication.MRSLoginUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * K and V are the record key and value types produced by the deserializer classes named in the
 * configuration.
 */
public class KafkaSource<K, V> extends EventSource {
    private static final Logger LOG = LoggerFactory.getLogger(KafkaSource.class);
    /**
     * Used only for jitter: a 1 to 3 second pause between offset attempts and a 1000 or 2000 ms
     * poll timeout.
     */
    private final SecureRandom random = new SecureRandom();

    private String group;
    /**
     * The single partition this source reads, built in initKafkaConsumer from interest.topic and
     * interest.partition; every seek, commit and committed lookup uses it.
     */
    private TopicPartition tp;
    private KafkaConsumer<K, V> kafkaConsumer;
    /**
     * Maps each table name to the offset it must restart from; null until a break point file is
     * read, and replaced by a new map on each read.
     */
    private ConcurrentHashMap<String, Long> tableBeforeKafkaPos;
    protected IGDSKafkaEventSource gdsKafkaEventSource;
    /**
     * When true, pollFromKafka keeps records from every partition returned, and commit ignores the
     * given sequence and commits without explicit offsets.
     */
    private boolean isIOTKafka = false;
    /**
     * The offset sought in non-block mode, which is the break point or the partition start,
     * whichever is larger; it stays null on the other start paths.
     */
    private Long lastCommitPos;
    /**
     * Set only in non-block mode: the committed or file offset, raised to the partition start when
     * it is missing or lower.
     */
    private Long kafkaOffset;

    /**
     * The parent constructor must run first, because init reads the inherited config and builds
     * the consumer from it.
     */
    public KafkaSource(Configuration config) {
        super(config);
        init();
    }

    @Override
    public ConcurrentHashMap<String, Long> getTableBeforeKafkaPos() {
        return tableBeforeKafkaPos;
    }

    public Long getLastCommitPos() {
        return lastCommitPos;
    }

    public Long getKafkaOffset() {
        return kafkaOffset;
    }

    @Override
    public String getTablePosFilePath(String topic, String partition) {
        // For example, app.instance.path /data/app, topic orders and partition 3 give
        // /data/app/tablePosFile/Topic_orders_Partition_3.offset when the separator is a slash.
        return config.get("app.instance.path") + File.separator
            + "tablePosFile" + File.separator + "Topic_" + topic + "_Partition_" + partition + ".offset";
    }

    private void init() {
        // A custom event source supplies the deserializers. They must be written into config
        // before the consumer is built, because initKafkaConsumer reads them from config.
        if (CDC.Const.CUSTOM.equals(config.get("source.event.type"))) {
            gdsKafkaEventSource = SourceManager.getSource(config.get("app.source.class"));
            if (gdsKafkaEventSource != null) {
                config.set("kafka.key.deserializer", gdsKafkaEventSource.getKeyDeserializer());
                config.set("kafka.value.deserializer", gdsKafkaEventSource.getValueDeserializer());
            }
        }

        // Decided once at construction and then read by both pollFromKafka and commit.
        isIOTKafka = KafkaTypeEnum.IOT_KAFKA.getType().equals(config.get("kafka.type"));

        initKafkaConsumer();
        subscribe();
    }

    /**
     * Does nothing here; init and the poll recovery path both call it after a consumer is built.
     */
    public void subscribe() {
    }

    private void initKafkaConsumer() {
        String topic = config.get("interest.topic");
        if (StringUtils.isEmpty(topic)) {
            throw new IllegalArgumentException("couldn't find any valid topic info.");
        }

        group = config.get("group.id");
        if (StringUtils.isEmpty(group)) {
            throw new IllegalArgumentException("couldn't find group");
        }

        LOG.info("consume group is {}.", group);

        // Integer.MIN_VALUE is the marker for a missing partition setting, so that value can't be
        // used as a real partition.
        int partition = config.getInt("interest.partition", Integer.MIN_VALUE);
        if (Integer.MIN_VALUE == partition) {
            throw new IllegalArgumentException("couldn't find kafka.partition.id");
        }
        tp = new TopicPartition(topic, partition);
        LOG.info("kafka TopicPartition is {}.", tp);

        // The base properties come from SourceUtil, built from the SASL mechanism and credentials;
        // the lines below add to them or overwrite them.
        Properties props = SourceUtil.initPropertiesWithAuth(config.get("sasl.mechanism"),
            config.get("kafka.username"), config.get("kafka.password"));

        // With auto commit off, the group offset moves only through the commit and commitSync
        // calls in this class.
        props.put("enable.auto.commit", "false");
        props.put("max.poll.records", config.get("kafka.max.poll.records"));
        props.put("bootstrap.servers", config.get("kafka.bootstrap.servers"));
        props.put("group.id", group);
        // In a custom event source setup, init has already copied these deserializer names into
        // config from that source.
        props.put("key.deserializer", config.get("kafka.key.deserializer"));
        props.put("value.deserializer", config.get("kafka.value.deserializer"));

        // Runs before the consumer is constructed, so every security property it adds reaches the
        // client.
        addCommonKafkaProps(config, props);

        kafkaConsumer = new KafkaConsumer<>(props);
        LOG.info("Get the partition info as below: {}", tp);
    }

    /**
     * bootstrap.servers, kerberos.domain.name and sasl.kerberos.service.name only fill gaps
     * through putIfAbsent; the remaining keys overwrite any value already present.
     */
    private void addCommonKafkaProps(Configuration conf, Properties props) {
        if (conf == null) {
            return;
        }

        if (StringUtils.isNotEmpty(conf.get("bootstrap.servers"))) {
            props.putIfAbsent("bootstrap.servers", conf.get("bootstrap.servers"));
        }
        if (StringUtils.isNotEmpty(conf.get("kerberos.domain.name"))) {
            props.putIfAbsent("kerberos.domain.name", conf.get("kerberos.domain.name"));
        }
        if (StringUtils.isNotEmpty(conf.get("security.protocol"))) {
            props.put("security.protocol", conf.get("security.protocol"));
        }
        if (StringUtils.isNotEmpty(conf.get("sasl.kerberos.service.name"))) {
            props.putIfAbsent("sasl.kerberos.service.name", conf.get("sasl.kerberos.service.name"));
        }
        if (StringUtils.isNotEmpty(conf.get("ssl.truststore.location"))) {
            props.put("ssl.truststore.location", conf.get("ssl.truststore.location"));
        }
        if (StringUtils.isNotEmpty(conf.get("ssl.truststore.password"))) {
            props.put("ssl.truststore.password", conf.get("ssl.truststore.password"));
        }
        if (StringUtils.isNotEmpty(conf.get("sasl.mechanism"))) {
            props.put("sasl.mechanism", conf.get("sasl.mechanism"));
        }
        // Unlike the other keys, this one is copied whenever it is present, even as an empty
        // string, because only null is checked.
        if (conf.get("ssl.endpoint.identification.algorithm") != null) {
            props.put("ssl.endpoint.identification.algorithm", conf.get("ssl.endpoint.identification.algorithm"));
        }
        if (StringUtils.isNotEmpty(conf.get("ssl.enabled.protocols"))) {
            props.put("ssl.enabled.protocols", conf.get("ssl.enabled.protocols"));
        }
        kafkaSecurityAuthentication(conf, props);
    }

    /**
     * Does nothing unless kafka.client.security.mode parses as true, a case-insensitive match; a
     * missing or any other value counts as false.
     */
    private void kafkaSecurityAuthentication(Configuration conf, Properties props) {
        String securityMode = conf.get("kafka.client.security.mode");
        Boolean securityModeBoolean = StringUtils.isNotEmpty(securityMode) ? Boolean.parseBoolean(securityMode) : Boolean.FALSE;
        Boolean isMRSKafka = KafkaTypeEnum.MRS_KAFKA.getType().equals(conf.get("kafka.type"));
        if (!securityModeBoolean) {
            return;
        }

        // The MRS Kafka type logs in through MRSLoginUtil and adds nothing to props; other types
        // put the JAAS path into props and let KafkaLoginUtil set the krb5 and JAAS entries.
        if (isMRSKafka) {
            String krb5Conf = conf.get("java.security.krb5.conf");
            String keyTab = conf.get("keytab");
            String zookeeperServerPrincipal = conf.get("zookeeper.server.principal");

            MRSLoginUtil.securityPrepare(conf.get("principle"), krb5Conf, keyTab, zookeeperServerPrincipal);
        } else {
            if (StringUtils.isNotEmpty(conf.get("java.security.auth.login.config"))) {
                props.put("java.security.auth.login.config", conf.get("java.security.auth.login.config"));
            }

            String krb5Conf = conf.get("java.security.krb5.conf");
            KafkaLoginUtil.setKrb5Config(krb5Conf);
            KafkaLoginUtil.setJaasConfig(conf.get("principle"), conf.get("keytab"), krb5Conf, props);
        }
    }

    /**
     * The partition must be assigned before any seek. Each attempt uses the configured begin
     * offset in ONLY_CONSUME mode and initOffset otherwise. There are at most ten attempts, 1 to 3
     * seconds apart, and an IllegalStateException follows if none succeeds.
     */
    protected void subscribePartition() {
        assignPartition();
        boolean result = false;
        for (int i = 0; i < 10; i++) {
            // app.mode must be set, because equalsIgnoreCase is called on the returned value.
            if (config.get("app.mode").equalsIgnoreCase("ONLY_CONSUME")) {
                result = initOffsetForConsumerMode();
                if (result) {
                    break;
                }
            } else {
                result = initOffset();
                if (result) {
                    break;
                }
            }
            try {
                TimeUnit.SECONDS.sleep(random.nextInt(3) + 1);
            } catch (InterruptedException e) {
                LOG.error("interrupt init offset.", e);
            }
        }
        if (!result) {
            throw new IllegalStateException("init read offset failed.");
        }
    }

    /**
     * Subscribes to the whole topic through group management instead of assigning tp. If
     * subscribing fails, the consumer is closed, rebuilt and subscribed once more, and a second
     * failure propagates to the caller.
     */
    protected synchronized void subscribeTopic() {
        LOG.info("GDS-KAFKA|kafka use subscribe Topic mode.");
        Collection<String> tps = new ArrayList<>(1);
        tps.add(tp.topic());
        try {
            kafkaConsumer.subscribe(tps);
        } catch (Exception e) {
            LOG.error("[KafkaSource] method-subscribeTopic is error: {}", ThrowableUtil.stackTraceToString(e));
            kafkaConsumer.close();
            initKafkaConsumer();
            kafkaConsumer.subscribe(tps);
        }
    }

    /**
     * Manual assignment skips group rebalancing, which lets the offset setup seek on tp straight
     * away.
     */
    private synchronized void assignPartition() {
        LOG.info("GDS-KAFKA|kafka use assign Partition mode.");
        Collection<TopicPartition> tps = new ArrayList<>(1);
        tps.add(tp);
        kafkaConsumer.assign(tps);
    }

    /**
     * Seeks to app.offset.begin if it is not below the partition's earliest offset and commits
     * synchronously. For example, begin 500 with an earliest offset of 200 seeks to 500, while
     * begin 100 throws. It either returns true or throws.
     */
    private boolean initOffsetForConsumerMode() {
        Collection<TopicPartition> tps = new ArrayList<>(1);
        tps.add(tp);
        int partitionNumber = config.getInt("interest.partition", Integer.MIN_VALUE);
        String topic = config.get("interest.topic");
        long begin = Long.parseLong(config.get("app.offset.begin"));
        Map<TopicPartition, Long> beginMap =  kafkaConsumer.beginningOffsets(tps);
        if (begin >= beginMap.get(tp)) {
            kafkaConsumer.seek(tp, begin);
            LOG.info("seek begin position {} in consume mode", begin);
            kafkaConsumer.commitSync();
            LOG.info("committed offset in {}", tp);
            return true;
        } else {
            throw new IllegalArgumentException("The \"OFFSET_BEGIN\" " + begin +
                " cannot be less than the beginning(" + beginMap.get(tp) + ") of partition: "
                + topic + "_" + partitionNumber);
        }
    }

    /**
     * Each line holds a table name and an offset separated by a single space. For example, the
     * lines "t1 120" and "t2 90" fill the map with t1=120 and t2=90 and return 90. An empty file
     * returns null; a line without a second field or with a non-numeric offset throws.
     */
    private Long getTableBreakPointMinOffset(File tableBreakPointFile) throws IOException {
        String tableBreakPointText;
        String[] tableBreakPointLine;
        String tableName;
        String tableOffset;
        Long tableOffsetLong;
        Long minPos = null;
        try (
            InputStreamReader reader = new InputStreamReader(
                new FileInputStream(tableBreakPointFile), StandardCharsets.UTF_8);
            BufferedReader bufferedReader = new BufferedReader(reader)
        ) {
            tableBeforeKafkaPos = new ConcurrentHashMap<>();
            while ((tableBreakPointText = bufferedReader.readLine()) != null) {
                tableBreakPointLine = tableBreakPointText.split(" ");
                tableName = tableBreakPointLine[0];
                tableOffset = tableBreakPointLine[1];
                tableOffsetLong = Long.parseLong(tableOffset);
                tableBeforeKafkaPos.put(tableName, tableOffsetLong);
                if (minPos == null || tableOffsetLong < minPos) {
                    minPos = tableOffsetLong;
                }
            }
            LOG.info("Read from tableBreakPointFile, in partition {} tables need recovery and their start position {}.", tp, tableBeforeKafkaPos);
        }
        return minPos;
    }

    /**
     * Only the first line is read; an empty file gives null.
     */
    private String getOffsetFromInitFile() throws IOException {
        String offset;
        try (
            InputStreamReader reader = new InputStreamReader(
                new FileInputStream(getOffsetFile()), StandardCharsets.UTF_8);
            BufferedReader bufferedReader = new BufferedReader(reader)
        ) {
            offset = bufferedReader.readLine();
        }
        return offset;
    }

    /**
     * Returns null whenever the lookup throws, including when no offset is committed for tp,
     * because reading the offset from the missing entry then fails inside the try.
     */
    private Long getOffsetFromKafka() {
        try {
            OffsetAndMetadata offsetAndMetadata;
            Set<TopicPartition> tps = new HashSet<>();
            tps.add(tp);
            Map<TopicPartition, OffsetAndMetadata> offsetMap = kafkaConsumer.committed(tps);
            offsetAndMetadata = offsetMap.get(tp);
            return offsetAndMetadata.offset();
        } catch (Throwable throwable) {
            LOG.error("Get offset from kafka failed. {}", throwable.getMessage());
            return null;
        }
    }

    /**
     * The group's committed offset wins; the first line of the offset file is used only when Kafka
     * gives none, and null means neither source had an offset. A non-numeric line throws
     * NumberFormatException.
     */
    public Long getCurrentOffset() throws IOException {
        String lineTxt;
        Long kafkaPos = getOffsetFromKafka();
        if (kafkaPos != null) {
            return kafkaPos;
        }
        if (getOffsetFile().isFile() && getOffsetFile().exists()) {
            lineTxt = getOffsetFromInitFile();
            if (lineTxt != null) {
                return Long.parseLong(lineTxt);
            }
        }
        return null;
    }

    /**
     * Starts from the lowest table break point when the break point file has content, so tables
     * that fell behind can replay, and otherwise from kafkaOffset; in both cases the start is
     * raised to the partition start. For example, with a start of 100, a committed offset of 80
     * and a break point of 90, kafkaOffset is 100 and the seek goes to 100. With a break point of
     * 150 the seek goes to 150.
     */
    private void initOffsetWithNonBlock(String topic, int partitionNumber, Collection<TopicPartition> tps) throws IOException {
        File tableBPFile = new File(getTablePosFilePath(topic, partitionNumber + ""));
        Map<TopicPartition, Long> beginMap = kafkaConsumer.beginningOffsets(tps);
        long beginOffset = beginMap.get(tp);
        Long kafkaPos = getCurrentOffset();
        Long tableBPOffset;
        kafkaOffset = kafkaPos != null && kafkaPos >= beginOffset ? kafkaPos : beginOffset;
        tableBPOffset = tableBPFile.exists() && tableBPFile.length() > 0L ? getTableBreakPointMinOffset(tableBPFile) : null;
        Long breakPointOffset;
        String offsetOrigin;
        if (tableBPOffset == null) {
            breakPointOffset = kafkaOffset;
            offsetOrigin = "Kafka Offset";
        } else {
            breakPointOffset = tableBPOffset;
            offsetOrigin = "Table Break Point File";
        }
        if (breakPointOffset < beginOffset) {
            LOG.warn("Begin offset in kafka is larger than break point, please check whether data lost.");
            lastCommitPos = beginOffset;
            offsetOrigin = "Kafka Beginning";
        } else {
            lastCommitPos = breakPointOffset;
        }
        kafkaConsumer.seek(tp, lastCommitPos);
        LOG.info("seek position {} in non-block mode from {}, Kafka offset position {}, partition {}", lastCommitPos, offsetOrigin, kafkaOffset, tp);
    }

    /**
     * A true app.force.offset reads the offset file first, ahead of any committed offset, and that
     * file must exist. Otherwise the order is the committed offset, then the file, then the
     * partition start.
     */
    private void initOffsetWithBlock(Collection<TopicPartition> tps) throws IOException {
        Long offset = getOffsetFromKafka();
        // app.force.offset must be set, because equalsIgnoreCase is called on the returned value.
        if (config.get("app.force.offset").equalsIgnoreCase("TRUE")) {
            setOffsetFromFile(tps);
        } else if (offset != null) {
            initOffsetFromKafka(offset, tps);
        } else if (getOffsetFile().isFile() && getOffsetFile().exists()) {
            setOffsetFromFile(tps);
        } else {
            kafkaConsumer.seekToBeginning(tps);
            LOG.info("there isn't any committed offset in {}, seek to beginning.", tp);
        }
    }

    /**
     * Sets the offset file path to the instance path plus
     * "<topic>_Kafka_offset_partition_<n>.ini", then applies the strategy, which is COMMITTED when
     * unset. Any failure is rethrown as IllegalArgumentException, so the method either returns
     * true or throws.
     */
    private synchronized boolean initOffset() {
        try {
            int partitionNumber = config.getInt("interest.partition", Integer.MIN_VALUE);
            String topic = config.get("interest.topic");
            String fileName = config.get("app.instance.path") + "/" + topic + "_Kafka_offset_partition_" + partitionNumber + ".ini";
            setOffsetFile(new File(fileName));
            Collection<TopicPartition> tps = new ArrayList<>(1);
            tps.add(tp);

            String strategy = config.get("kafka.consumer.strategy", "COMMITTED").toUpperCase(Locale.ROOT);

            switch (strategy) {
                case "COMMITTED":
                    setStrategy("COMMITTED");
                    // app.table.error.handle.policy must be set; the match with "non-block"
                    // ignores case.
                    if (config.get("app.table.error.handle.policy").equalsIgnoreCase("non-block")) {
                        initOffsetWithNonBlock(topic, partitionNumber, tps);
                    } else {
                        initOffsetWithBlock(tps);
                    }
                    break;
                case "EARLIEST":
                    setStrategy("EARLIEST");
                    kafkaConsumer.seekToBeginning(tps);
                    break;
                // Any other strategy, for example LATEST, seeks to the end and does not call
                // setStrategy.
                default:
                    kafkaConsumer.seekToEnd(tps);
                    break;
            }
            return true;
        } catch (Throwable e) {
            LOG.error("init offset failed, caused by.", e);
            throw new IllegalArgumentException("init offset failed " + e.getMessage());
        }
    }

    /**
     * With a partition start of 100, an offset of 100 or lower seeks to the beginning without
     * committing, while 101 seeks to 101 and commits 101.
     */
    private void initOffsetFromKafka(Long offset, Collection<TopicPartition> tps) {
        if (offset != null) {
            Map<TopicPartition, Long> beginMap = kafkaConsumer.beginningOffsets(tps);
            long beginOffset = beginMap.get(tp);
            if (offset <= beginOffset) {
                kafkaConsumer.seekToBeginning(tps);
                LOG.info("{} the current offset({}) is less than the beginning position({}) of the partition", tp, offset, beginMap.get(tp));
            } else {
                kafkaConsumer.seek(tp, offset);
                LOG.info("seek position {} in block mode, partition {}", offset, tp);
                commit(offset+"");
            }
        }
    }

    /**
     * The first line of the file must be a long in canonical form, so "0042" or "+42" parse to 42
     * but fail the round-trip check and throw. At or below the partition start the consumer seeks
     * to the beginning but still commits the file's value. An empty file seeks to the beginning
     * and commits the start offset.
     */
    private void setOffsetFromFile(Collection<TopicPartition> tps) throws IOException {
        String lineTxt;
        try (
            InputStreamReader reader = new InputStreamReader(
                new FileInputStream(getOffsetFile()), StandardCharsets.UTF_8);
            BufferedReader bufferedReader = new BufferedReader(reader)
        ) {
            lineTxt = bufferedReader.readLine();
        }
        Map<TopicPartition, Long> beginMap = kafkaConsumer.beginningOffsets(tps);
        long beginOffset = beginMap.get(tp);
        if (lineTxt != null) {
            long offset = Long.parseLong(lineTxt);
            if(!(offset+"").equals(lineTxt)) {
                throw new IllegalArgumentException("Kafka_offset_partition " + tp.partition() + " file content is wrong");
            }
            if (offset <= beginOffset) {
                kafkaConsumer.seekToBeginning(tps);
                commit(offset+"");
                LOG.info("{} the current offset({}) is less than the beginning position({}) of the partition", tp, offset, beginMap.get(tp));
            } else {
                kafkaConsumer.seek(tp, offset);
                LOG.info("seek position {} from init offset file", offset);
                commit(offset+"");
            }
        } else {
            kafkaConsumer.seekToBeginning(tps);
            LOG.info("seek position {} from init offset file", beginOffset);
            commit(beginOffset+"");
            LOG.info("offset file isn't any committed offset in {}, seek to beginning.", tp);
        }
    }

    /**
     * Returns null when there were no records or when the stage is POLL; otherwise every record
     * that converts becomes an event.
     */
    @Override
    protected synchronized List<StreamEvent> poll() {
        List<ConsumerRecord<K, V>> recordList;
        recordList = pollFromKafka();
        if (StreamStage.POLL.getStage().equals(config.get("app.stream.stage"))) {
            return null;
        }
        return convertRecords(recordList);
    }

    /**
     * In the DEFAULT stage the records are returned right after the poll. Other stages log timing
     * first, and the POLL stage then returns null. Any exception closes the consumer, rebuilds it
     * through initKafkaConsumer and subscribe, and returns whatever recordList held.
     */
    protected synchronized List<ConsumerRecord<K, V>> pollFromKafka() {
        List<ConsumerRecord<K, V>> recordList = Lists.newArrayList();
        try {
            long start = System.currentTimeMillis();
            ConsumerRecords<K, V> records = kafkaConsumer.poll((random.nextInt(2) + 1) * 1000L);
            // Outside IOT mode only tp's records are kept, so records from other partitions are
            // dropped.
            recordList = isIOTKafka ? getAllRecords(records, recordList) : records.records(tp);
            if (recordList.isEmpty()) {
                return null;
            }
            LOG.debug("it cost {} ms poll records {} from kafka, offset {}", System.currentTimeMillis() - start, recordList.size(), recordList.get(0).offset());
            if (StreamStage.DEFAULT.getStage().equals(config.get("app.stream.stage"))) {
                return recordList;
            }
            LOG.info("test {} scenes completed poll, it cost {} ms poll records {} from kafka, offset {}",
                config.get("app.stream.stage"), System.currentTimeMillis() - start, recordList.size(), recordList.get(0).offset());
            if (StreamStage.POLL.getStage().equals(config.get("app.stream.stage"))) {
                return null;
            }
        } catch (Exception e) {
            LOG.error("[KafkaSource] method-pollFromKafka is error : {}", ThrowableUtil.stackTraceToString(e));
            kafkaConsumer.close();
            initKafkaConsumer();
            subscribe();
        }
        return recordList;
    }


    /**
     * A null input passes through as null. Records that convert to null are dropped, so the result
     * can be shorter than the input or empty.
     */
    protected synchronized List<StreamEvent> convertRecords(List<ConsumerRecord<K, V>> consumerRecordList) {
        if (consumerRecordList == null) {
            return null;
        }
        return consumerRecordList.stream()
                .map(this::convertOneRecord)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private StreamEvent convertOneRecord(ConsumerRecord<K, V> record) {
        if (Objects.isNull(record)) {
            return null;
        }
        StreamEvent event = convert(record);
        if (event == null) {
            LOG.warn("can't convert stream event, kafka record offset is {}.", record.offset());
        }
        return event;
    }

    /**
     * The sequence is the offset as a decimal string, which commit later parses back with
     * Long.parseLong; the raw record is kept as the event source.
     */
    protected StreamEvent convert(ConsumerRecord<K, V> record) {
        StreamEvent streamEvent = new StreamEvent();
        streamEvent.setSequence(String.valueOf(record.offset()));
        streamEvent.setSource(record);
        return streamEvent;
    }

    /**
     * seq must parse as a long, and a parse failure is thrown before the try. The group name is
     * stored as the commit metadata. Commit failures are only logged, so callers can't tell that
     * the offset did not move.
     */
    @Override
    public synchronized void commit(String seq) {
        Map<TopicPartition, OffsetAndMetadata> offsets = new HashMap<>();
        OffsetAndMetadata oam = new OffsetAndMetadata(Long.parseLong(seq), group);
        offsets.put(tp, oam);
        try {
            if (isIOTKafka) {
                kafkaConsumer.commitSync();
                LOG.info("committed offset .");
            } else {
                kafkaConsumer.commitSync(offsets);
                LOG.info("{} committed offset {}.", tp, oam);
            }
        } catch (Throwable e) {
            LOG.error("commit offset failed.", e);
        }
    }

    @Override
    public synchronized void stop() {
        super.stop();
        if (kafkaConsumer != null) {
            try {
                kafkaConsumer.close();
            } catch (Exception e) {
                LOG.warn(e.getMessage(), e);
            }
        }
    }

    /**
     * Appends every record from every partition in the batch to the given list and returns that
     * same list.
     */
    private List<ConsumerRecord<K, V>> getAllRecords(ConsumerRecords<K, V> records, List<ConsumerRecord<K, V>> recordList) {
        for (ConsumerRecord<K, V> record : records) {
            recordList.add(record);
        }
        return recordList;
    }

}
