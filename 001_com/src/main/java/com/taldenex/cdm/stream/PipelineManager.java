/*
 * Builds one consumer pipeline for each partition of each configured Kafka topic, starts it, and
 * watches the set from a background thread. init first resolves topics, partition ranges and group
 * ids, then for every partition turns the shared configuration into a Hadoop Configuration and a
 * DWSApplier that PipelineFactory turns into a started Pipeline. The resulting map, keyed by
 * pipeline name, and the configuration are kept on the singleton and read by the monitor thread,
 * so init must run before getPipelines or getConfiguration return anything but null.
 */
package com.taldenex.cdm.stream;

import com.huawei.dws.DwsConfiguration;
import com.huawei.gds.kafka.common.enums.KafkaTypeEnum;
import com.huawei.gds.kafka.common.exception.DwsOperatorException;
import com.huawei.util.SourceUtil;
import com.taldenex.cdm.stream.source.DWSApplier;

import io.netty.util.internal.ThrowableUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state until init is called; init is meant to run once, since each call starts a new set
 * of pipelines and a new monitor thread.
 */
public class PipelineManager {
    private static final Logger LOG = LoggerFactory.getLogger(PipelineManager.class);
    /**
     * Only sizes the topics array in ONLY_CONSUME mode; in the other mode that array is replaced
     * by the split topic list.
     */
    private static final Integer MAX_TOPICS = 100;
    private static final PipelineManager INSTANCE = new PipelineManager();

    /**
     * Null until init; a second pipeline with the same name replaces the first in this map.
     */
    private ConcurrentHashMap<String, Pipeline> pipelines;
    private DwsConfiguration configuration;

    private PipelineManager() {
    }

    /**
     * Returns the singleton instance.
     *
     * @return the shared PipelineManager
     */
    public static PipelineManager getInstance() {
        return INSTANCE;
    }

    /**
     * Creates and starts the pipelines described by the configuration and starts the health monitor.
     *
     * @param dwsConf application configuration
     * @param properties Kafka properties used for security authentication
     * @throws DwsOperatorException if the topic partitions cannot be initialized
     */
    public void init(DwsConfiguration dwsConf, Properties properties) throws DwsOperatorException {

        // The map and the configuration must both be assigned before the monitor starts, because
        // that thread reads pipelines.size() and configuration.isExitSystemWhenPipelineStop().
        pipelines = initPipelineList(dwsConf, properties);
        configuration = dwsConf;
        pipelineSafeStop();
    }

    private static ConcurrentHashMap<String, Pipeline> initPipelineList(DwsConfiguration dwsConf, Properties props)
            throws DwsOperatorException {
        String[] topics = new String[MAX_TOPICS];
        List<HashMap<String, Integer>> ranges = new ArrayList<>();
        // Left as nulls when no group id is configured, which initPipeline turns into topic +
        // "-group"; in the other mode this array keeps length MAX_TOPICS unless group ids are
        // given.
        String[] groups = new String[topics.length];
        // Authentication runs before SourceUtil resolves partition ranges with the same props.
        SourceUtil.kafkaSecurityAuthentication(dwsConf, props);
        // ONLY_CONSUME reads exactly one partition, MIN = MAX = the configured partition, and uses
        // the topic string unsplit.
        if ((dwsConf.getAppMode() != null) && (dwsConf.getAppMode().equalsIgnoreCase("ONLY_CONSUME"))) {
            HashMap<String, Integer> map = new HashMap<>();
            map.put("MIN", dwsConf.getPartition());
            map.put("MAX", dwsConf.getPartition());
            ranges.add(map);
            topics[0] = dwsConf.getKafkaConsumerTopic();
        } else {
            topics = dwsConf.getKafkaConsumerTopic().split(",");
            // A missing partition range is passed on as null and left to
            // SourceUtil.initPartitionRange.
            String[] partitions = dwsConf.getKafkaPartitionRange() == null ? null
                    : dwsConf.getKafkaPartitionRange().split(",");
            ranges = SourceUtil.initPartitionRange(dwsConf, topics, partitions, props);
            // Failing here aborts init before any pipeline has been started.
            if (ranges == null) {
                throw new DwsOperatorException("topic partitions init failed");
            }
            if (dwsConf.getKafkaConsumerGroupId() != null) {
                groups = dwsConf.getKafkaConsumerGroupId().split(",");
            }
        }
        ConcurrentHashMap<String, Pipeline> pipelineConcurrentHashMap = new ConcurrentHashMap<>();
        // Null or empty Kafka type counts as non-IoT.
        Boolean isIOT = (StringUtils.isNotEmpty(dwsConf.getKafkaType()) && dwsConf.getKafkaType()
                .equals(KafkaTypeEnum.IOT_KAFKA.getType()));
        int iotConsumerNum = dwsConf.getIotConsumerNum();
        // one pipeline per partition of each topic; IoT Kafka uses the configured consumer count as upper bound
        for (int i = 0; i < ranges.size(); i++) {
            // Bounds are inclusive: a range MIN 2, MAX 4 yields partitions 2, 3, 4; for IoT with
            // MIN 0 and iotConsumerNum 3 the range MAX is ignored and partitions 0 to 3 give four
            // pipelines. ranges.get(i) is paired with topics[i] by index.
            int max = isIOT ? iotConsumerNum : ranges.get(i).get("MAX");
            LOG.info("initPipelineList|max = {}", max);
            for (int p = ranges.get(i).get("MIN"); p <= max; p++) {
                // fewer group ids than topics: the last one given serves the remaining topics
                Pipeline pipeline = initPipeline(dwsConf, topics[i], p, groups[Math.min(i, groups.length - 1)]);
                // A null result, from a clone failure or the factory, leaves that partition out of
                // the map, so the monitor never sees it.
                if (pipeline != null) {
                    pipelineConcurrentHashMap.put(pipeline.getPipelineName(), pipeline);
                }
            }
        }
        return pipelineConcurrentHashMap;
    }

    /**
     * Each pipeline gets its own Configuration and its own clone of dwsConf, so settings written
     * per partition stay with that pipeline.
     */
    private static Pipeline initPipeline(DwsConfiguration dwsConf, String topic, int partition, String group) {
        DWSApplier dwsApplier = new DWSApplier();
        Configuration config = initConf(dwsConf);
        // Configuration stores strings only, hence the string conversion of the partition number.
        config.set("interest.partition", partition + "");
        config.set("interest.topic", topic);

        String consumerGroup;
        // For topic "orders": ONLY_CONSUME always gives "orders-only-consume"; otherwise a null or
        // empty group gives "orders-group", and any other group is used as given.
        if ((dwsConf.getAppMode() != null) && (dwsConf.getAppMode().equalsIgnoreCase("ONLY_CONSUME"))) {
            consumerGroup = topic + "-only-consume";
        } else {
            if ((group != null) && (!group.equalsIgnoreCase(""))) {
                consumerGroup = group;
            } else {
                consumerGroup = topic + "-group";
            }
        }
        // Overwrites the group.id that initConfSecond may have set from the whole comma-separated
        // group list, so this call must stay after initConf.
        config.set("group.id", consumerGroup);
        try {
            dwsApplier.setPropertyConfig(dwsConf.clone());
        } catch (CloneNotSupportedException e) {
            LOG.error("Clone property config failed. Thread stopped in {}-{}.", topic, partition);
            // Only this partition is skipped; the caller goes on creating the others.
            return null;
        }
        dwsApplier.config(config);
        dwsApplier.setTopic(topic);
        dwsApplier.setPartition(partition);
        dwsApplier.setAppMode(dwsConf.getAppMode());
        dwsApplier.setOffsetEnd(dwsConf.getOffsetEnd());
        // The pipeline is started here, before the caller adds it to the map.
        Pipeline pipeline = PipelineFactory.instance().create(dwsApplier);
        if (pipeline != null) {
            pipeline.start(dwsApplier);
        }
        return pipeline;
    }

    /**
     * getAppSupportDDL, getForceOffset, getAppDataHungryTime, getOffsetBegin and getOffsetEnd are
     * converted with toString, so each must be non-null or this throws a NullPointerException.
     */
    private static Configuration initConf(DwsConfiguration dwsConf) {
        Configuration config = new Configuration();
        config.set("kafka.bootstrap.servers", dwsConf.getKafkaServers());
        config.set("kafka.consumer.strategy", dwsConf.getKafkaConsumerStrategy());
        config.set("support.ddl", dwsConf.getAppSupportDDL().toString());
        config.set("drs.timestamp.format", dwsConf.getDateFormat());
        config.set("app.force.offset", dwsConf.getForceOffset().toString());
        config.set("kafka.client.security.mode", String.valueOf(dwsConf.getKafkaClientSecurityMode()));
        // Runs after the keys above; only non-empty values are written there, so unset options are
        // simply absent.
        initConfSecond(config, dwsConf);
        config.set("source.event.type", dwsConf.getSourceEventType());
        config.set("kafka.max.poll.records", dwsConf.getMaxPollRecords());
        config.set("app.data.hungry.time", dwsConf.getAppDataHungryTime().toString());
        config.set("app.mode", dwsConf.getAppMode());
        config.set("app.offset.begin", dwsConf.getOffsetBegin().toString());
        config.set("app.offset.end", dwsConf.getOffsetEnd().toString());
        config.set("app.events.batch", String.valueOf(dwsConf.getAppEventsBatchSize()));
        config.set("app.stream.stage", dwsConf.getAppScenes());
        config.set("app.table.error.handle.policy", dwsConf.getErrTablePolicy());
        config.set("app.instance.path", dwsConf.getInstancePath());
        config.set("iiot.timestamp.pattern", dwsConf.getIiotTimestampPattern());


        // Credentials are written only when present, so an absent value leaves the key unset.
        if (dwsConf.getKafkaUsername() != null) {
            config.set("kafka.username", dwsConf.getKafkaUsername());
        }
        if (dwsConf.getKafkaPassword() != null) {
            config.set("kafka.password", dwsConf.getKafkaPassword());
        }
        if (dwsConf.getSourceClass() != null) {
            config.set("app.source.class", dwsConf.getSourceClass());
        }
        return config;
    }

    /**
     * Each key is written only when its value is non-empty, leaving unconfigured options absent
     * from the Configuration.
     */
    private static void initConfSecond(Configuration config, DwsConfiguration dwsConf) {
        if (StringUtils.isNotEmpty(dwsConf.getKafkaServers())) {
            config.set("bootstrap.servers", dwsConf.getKafkaServers());
        }
        if (StringUtils.isNotEmpty(dwsConf.getKerberosDomainName())) {
            config.set("kerberos.domain.name", dwsConf.getKerberosDomainName());
        }
        if (StringUtils.isNotEmpty(dwsConf.getJavaSecurityLoginConf())) {
            config.set("java.security.auth.login.config", dwsConf.getJavaSecurityLoginConf());
        }
        if (StringUtils.isNotEmpty(dwsConf.getSecurityProtocol())) {
            config.set("security.protocol", dwsConf.getSecurityProtocol());
        }
        if (StringUtils.isNotEmpty(dwsConf.getSaslKerberosServiceName())) {
            config.set("sasl.kerberos.service.name", dwsConf.getSaslKerberosServiceName());
        }
        if (StringUtils.isNotEmpty(dwsConf.getJavaSecurityKrb5Conf())) {
            config.set("java.security.krb5.conf", dwsConf.getJavaSecurityKrb5Conf());
        }
        if (StringUtils.isNotEmpty(dwsConf.getPrinciple())) {
            config.set("principle", dwsConf.getPrinciple());
        }
        if (StringUtils.isNotEmpty(dwsConf.getZookeeperServerPrincipal())) {
            config.set("zookeeper.server.principal", dwsConf.getZookeeperServerPrincipal());
        }
        if (StringUtils.isNotEmpty(dwsConf.getKeytab())) {
            config.set("keytab", dwsConf.getKeytab());
        }
        if (StringUtils.isNotEmpty(dwsConf.getAuthType())) {
            config.set("authType", dwsConf.getAuthType());
        }
        // Holds the full comma-separated topic list, while interest.topic holds this pipeline's
        // single topic.
        if (StringUtils.isNotEmpty(dwsConf.getKafkaConsumerTopic())) {
            config.set("topic", dwsConf.getKafkaConsumerTopic());
        }
        if (StringUtils.isNotEmpty(dwsConf.getKafkaConsumerGroupId())) {
            config.set("group.id", dwsConf.getKafkaConsumerGroupId());
        }
        if (StringUtils.isNotEmpty(dwsConf.getKafkaSSLTrustStoreLocation())) {
            config.set("ssl.truststore.location", dwsConf.getKafkaSSLTrustStoreLocation());
        }
        if (StringUtils.isNotEmpty(dwsConf.getKafkaSSLTrustStorePassword())) {
            config.set("ssl.truststore.password", dwsConf.getKafkaSSLTrustStorePassword());
        }
        if (StringUtils.isNotEmpty(dwsConf.getSaslMechanism())) {
            config.set("sasl.mechanism", dwsConf.getSaslMechanism());
        }
        // Checked only for null, so an empty string is passed through as a value.
        if (dwsConf.getKafkaSSLEndPointIdentificationAlgorithm() != null) {
            config.set("ssl.endpoint.identification.algorithm",
                    dwsConf.getKafkaSSLEndPointIdentificationAlgorithm());
        }
        if (StringUtils.isNotEmpty(dwsConf.getKafkaSSLEnabledProtocols())) {
            config.set("ssl.enabled.protocols", dwsConf.getKafkaSSLEnabledProtocols());
        }
        if (StringUtils.isNotEmpty(dwsConf.getKafkaType())) {
            config.set("kafka.type", dwsConf.getKafkaType());
        }
    }

    /**
     * Polls every five seconds and ends once every pipeline counted at start has been stopped
     * once; if the exit flag is set, the first stopped pipeline ends the JVM with status 1.
     */
    private void pipelineSafeStop() {
        // background monitor that stops pipelines which are no longer running
        new Thread(() -> {
            // Counted once at thread start; an empty map ends the thread without a poll.
            int pipeThreadCount = pipelines.size();
            // a stopped pipeline stays in the map, so each is stopped and counted once
            HashSet<String> stopped = new HashSet<>();
            while (pipeThreadCount > 0) {
                for (String name : pipelines.keySet()) {
                    Pipeline pipeline = pipelines.get(name);
                    try {
                        if (!pipeline.isRunning() && stopped.add(name)) {
                            pipeline.stop();
                            pipeThreadCount--;
                            if (configuration.isExitSystemWhenPipelineStop()) {
                                LOG.error("PipelineManager|pipeline is broken, pipeline name : {}",
                                        pipeline.getPipelineName());
                                System.exit(1);
                            }
                        }
                    } catch (Throwable throwable) {
                        // A failure on one pipeline is logged and the loop goes on checking the
                        // others.
                        LOG.error("pipeline thread failed: {} caused by {}", name,
                                ThrowableUtil.stackTraceToString(throwable));
                    }
                }
                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException e) {
                    // Interruption is only logged; the loop keeps polling.
                    LOG.error("monitor sleep interrupted!");
                }
            }
        }, "pipeline-healthy-monitor-thread").start();
    }

    /**
     * Returns the live map rather than a copy, or null before init.
     */
    public ConcurrentHashMap<String, Pipeline> getPipelines() {
        return pipelines;
    }

    public DwsConfiguration getConfiguration() {
        return configuration;
    }
}
