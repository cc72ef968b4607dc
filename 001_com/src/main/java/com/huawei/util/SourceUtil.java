/*
 * Assembles Kafka consumer properties and uses them to work out, for each topic, the range of
 * partition indexes to read. initPartitionRange layers SASL JAAS credentials, deserializers,
 * bootstrap servers, timeout, SSL settings, caller-supplied auth properties and Kerberos settings
 * in that order. It then asks a short-lived consumer for each topic's partition count and turns
 * each optional partition spec into a MIN/MAX map through arrangePartitionMap. The SSL, Kerberos
 * and login helpers exist twice, once for DwsConfiguration and once for CheckConnectConf, using
 * the same keys and checks. A length mismatch, a failed partition lookup or an out-of-range spec
 * yields null rather than a partial list.
 */
package com.huawei.util;

import com.huawei.dws.DwsConfiguration;
import com.huawei.gds.kafka.common.enums.KafkaTypeEnum;
import com.huawei.util.checkconnect.CheckConnectConf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.sqoop.security.authentication.KafkaLoginUtil;
import org.apache.sqoop.security.authentication.MRSLoginUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SourceUtil
 *
 */
public class SourceUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(SourceUtil.class);

    /**
     * Filled by String.format with the username and then the password; both values go in verbatim
     * between the double quotes.
     */
    public static final String JAAS_PLAIN_TEMPLATE = "org.apache.kafka.common.security.plain.PlainLoginModule " +
            "required username=\"%s\" password=\"%s\";";
    public static final String JAAS_SCRAM_TEMPLATE = "org.apache.kafka.common.security.scram.ScramLoginModule " +
            "required username=\"%s\" password=\"%s\";";

    public static final String SASL_JAAS_CONFIG = "sasl.jaas.config";
    public static final String KEY_DESERIALIZER = "key.deserializer";
    public static final String VALUE_DESERIALIZER = "value.deserializer";
    public static final String BOOTSTRAP_SERVERS = "bootstrap.servers";
    public static final String REQUEST_TIMEOUT_MS_STRING = "request.timeout.ms";

    public static final String SCRAM_SHA_512 = "SCRAM-SHA-512";

    public static final String STRING_DESERIALIZER = "org.apache.kafka.common.serialization.StringDeserializer";
    /**
     * Stored in the Properties as an Integer, not a String.
     */
    public static final int REQUEST_TIMEOUT_MS_INT = 30000;


    /**
     * 获取Properties配置类
     *
     * @param SASLMechanism SASLMechanism
     * @param username username
     * @param password password
     * @return Properties
     */
    public static Properties initPropertiesWithAuth(String SASLMechanism, String username, String password) {
        // A JAAS entry is added only when both username and password are non-null; otherwise the
        // result is empty. SCRAM is chosen only for the exact, case-sensitive value SCRAM-SHA-512.
        // Any other mechanism, including null, empty or another SCRAM variant, gets the PLAIN
        // login module.
        Properties p = new Properties();
        if (username != null && password != null) {
            if (StringUtils.isNotEmpty(SASLMechanism) && SASLMechanism.equals(SCRAM_SHA_512)) {
                String jaasCfg = String.format(JAAS_SCRAM_TEMPLATE, username, password);
                p.put(SASL_JAAS_CONFIG, jaasCfg);
            } else {
                String jaasCfg = String.format(JAAS_PLAIN_TEMPLATE, username, password);
                p.put(SASL_JAAS_CONFIG, jaasCfg);
            }
        }
        return p;
    }

    /**
     * Partition init rang.
     *
     * @param topics
     *            Topic list.
     * @param partitions
     *            Partition list.
     * @param authProps
     *            The Kerberos login kafkaSecurityAuthentication prepared.
     * @return List of partition range maps.
     **/
    public static List<HashMap<String, Integer>> initPartitionRange(DwsConfiguration dwsConf,
                                                                    String[] topics, String[] partitions,
                                                                    Properties authProps) {
        // When given, partitions pairs with topics by index; null means every topic gets its full
        // range. A length mismatch returns null before any consumer is created.
        if (partitions != null && partitions.length != topics.length) {
            LOGGER.error("invalid partitions input {}, not equals to topics {} amount.", partitions, topics);
            return null;
        }
        List<HashMap<String, Integer>> ranges = new ArrayList<>();
        // Order matters because later puts overwrite earlier ones. authProps can replace any JAAS,
        // SSL or connection key set above, and the Kerberos keys added after it win over
        // authProps.
        Properties p = initPropertiesWithAuth(dwsConf.getSaslMechanism(),
                dwsConf.getKafkaUsername(), dwsConf.getKafkaPassword());
        p.put(KEY_DESERIALIZER, STRING_DESERIALIZER);
        p.put(VALUE_DESERIALIZER, STRING_DESERIALIZER);
        p.put(BOOTSTRAP_SERVERS, dwsConf.getKafkaServers());
        p.put(REQUEST_TIMEOUT_MS_STRING, REQUEST_TIMEOUT_MS_INT);
        addSSLProperties(dwsConf, p);
        p.putAll(authProps);
        addKerberosProperties(dwsConf, p);
        // A new consumer is created and closed for every topic, so N topics mean N consumers.
        for (int i = 0; i < topics.length; i++) {
            int psSize;
            try (KafkaConsumer<Object, Object> kafkaConsumer = new KafkaConsumer<>(p)) {
                List<PartitionInfo> ps = kafkaConsumer.partitionsFor(topics[i]);
                psSize = ps.size();
            } catch (Throwable throwable) {
                LOGGER.error("Request partitions info from kafka failed. ", throwable);
                return null;
            }

            String partitionStr = partitions == null ? null : partitions[i];
            HashMap<String, Integer> partitionMap = arrangePartitionMap(psSize, partitionStr);
            // An invalid spec for one topic also discards the whole result.
            if (partitionMap == null) {
                return null;
            }
            ranges.add(partitionMap);
        }
        return ranges;
    }

    private static void addKerberosProperties(DwsConfiguration dwsConf, Properties p) {
        if (StringUtils.isNotEmpty(dwsConf.getSaslKerberosServiceName())) {
            p.put("sasl.kerberos.service.name", dwsConf.getSaslKerberosServiceName());
        }
        if (StringUtils.isNotEmpty(dwsConf.getKerberosDomainName())) {
            p.put("kerberos.domain.name", dwsConf.getKerberosDomainName());
        }
    }

    /**
     * Each key is set only when its value is non-empty. The endpoint identification algorithm is
     * checked only for null, so an empty string for it is still put.
     */
    private static void addSSLProperties(DwsConfiguration dwsConf, Properties p) {
        if (StringUtils.isNotEmpty(dwsConf.getKafkaSSLTrustStoreLocation())) {
            p.put("ssl.truststore.location", dwsConf.getKafkaSSLTrustStoreLocation());
        }
        if (StringUtils.isNotEmpty(dwsConf.getKafkaSSLTrustStorePassword())) {
            p.put("ssl.truststore.password", dwsConf.getKafkaSSLTrustStorePassword());
        }
        if (StringUtils.isNotEmpty(dwsConf.getSaslMechanism())) {
            p.put("sasl.mechanism", dwsConf.getSaslMechanism());
        }
        if (dwsConf.getKafkaSSLEndPointIdentificationAlgorithm() != null) {
            p.put("ssl.endpoint.identification.algorithm", dwsConf.getKafkaSSLEndPointIdentificationAlgorithm());
        }
        if (StringUtils.isNotEmpty(dwsConf.getKafkaSSLEnabledProtocols())) {
            p.put("ssl.enabled.protocols", dwsConf.getKafkaSSLEnabledProtocols());
        }
        if (StringUtils.isNotEmpty(dwsConf.getSecurityProtocol())) {
            p.put("security.protocol", dwsConf.getSecurityProtocol());
        }
    }

    /**
     * Public counterparts of the private DwsConfiguration helpers for a connection-check
     * configuration, with identical keys and checks.
     */
    public static void addKerberosProperties(CheckConnectConf checkConnectConf, Properties p) {
        if (StringUtils.isNotEmpty(checkConnectConf.getSaslKerberosServiceName())) {
            p.put("sasl.kerberos.service.name", checkConnectConf.getSaslKerberosServiceName());
        }
        if (StringUtils.isNotEmpty(checkConnectConf.getKerberosDomainName())) {
            p.put("kerberos.domain.name", checkConnectConf.getKerberosDomainName());
        }
    }

    public static void addSSLProperties(CheckConnectConf checkConnectConf, Properties p) {
        if (StringUtils.isNotEmpty(checkConnectConf.getKafkaSSLTrustStoreLocation())) {
            p.put("ssl.truststore.location", checkConnectConf.getKafkaSSLTrustStoreLocation());
        }
        if (StringUtils.isNotEmpty(checkConnectConf.getKafkaSSLTrustStorePassword())) {
            p.put("ssl.truststore.password", checkConnectConf.getKafkaSSLTrustStorePassword());
        }
        if (StringUtils.isNotEmpty(checkConnectConf.getSaslMechanism())) {
            p.put("sasl.mechanism", checkConnectConf.getSaslMechanism());
        }
        if (checkConnectConf.getKafkaSSLEndPointIdentificationAlgorithm() != null) {
            p.put("ssl.endpoint.identification.algorithm", checkConnectConf.getKafkaSSLEndPointIdentificationAlgorithm());
        }
        if (StringUtils.isNotEmpty(checkConnectConf.getKafkaSSLEnabledProtocols())) {
            p.put("ssl.enabled.protocols", checkConnectConf.getKafkaSSLEnabledProtocols());
        }
        if (StringUtils.isNotEmpty(checkConnectConf.getSecurityProtocol())) {
            p.put("security.protocol", checkConnectConf.getSecurityProtocol());
        }
    }

    /**
     * Does nothing when client security mode is off. For the MRS_KAFKA type it calls MRSLoginUtil
     * and leaves props unchanged. For other types it puts the login configuration path into props,
     * then calls LoginUtil. The argument order differs between them: krb5 comes before keytab for
     * MRSLoginUtil, and keytab before krb5 for LoginUtil.
     */
    public static void kafkaSecurityAuthentication(DwsConfiguration dwsConf, Properties props) {
        if (!dwsConf.getKafkaClientSecurityMode()) {
            return;
        }
        if (KafkaTypeEnum.MRS_KAFKA.getType().equals(dwsConf.getKafkaType())) {
            MRSLoginUtil.securityPrepare(dwsConf.getPrinciple(), dwsConf.getJavaSecurityKrb5Conf(),
                    dwsConf.getKeytab(), dwsConf.getZookeeperServerPrincipal());
        } else {
            if (StringUtils.isNotEmpty(dwsConf.getJavaSecurityLoginConf())) {
                props.put(KafkaLoginUtil.JAVA_SECURITY_LOGIN_CONF, dwsConf.getJavaSecurityLoginConf());
            }
            try {
                LoginUtil.securityPrepare(dwsConf.getPrinciple(), dwsConf.getKeytab(),
                        dwsConf.getJavaSecurityKrb5Conf(), props);
            } catch (IOException e) {
                // The IOException is only logged, so the method returns normally and the caller
                // cannot tell that login preparation failed.
                LOGGER.error("", e);
            }
        }
    }

    /**
     * Same flow as the DwsConfiguration overload, except that the mode flag is a nullable Boolean
     * and null counts as off.
     */
    public static void kafkaSecurityAuthentication(CheckConnectConf checkConnectConf, Properties props) {
        if (Objects.isNull(checkConnectConf.getKafkaClientSecurityMode()) ||
                !checkConnectConf.getKafkaClientSecurityMode()) {
            return;
        }
        if (KafkaTypeEnum.MRS_KAFKA.getType().equals(checkConnectConf.getKafkaType())) {
            MRSLoginUtil.securityPrepare(checkConnectConf.getPrinciple(), checkConnectConf.getJavaSecurityKrb5Conf(),
                    checkConnectConf.getKeytab(), checkConnectConf.getZookeeperServerPrincipal());
        } else {
            if (StringUtils.isNotEmpty(checkConnectConf.getJavaSecurityLoginConf())) {
                props.put(KafkaLoginUtil.JAVA_SECURITY_LOGIN_CONF, checkConnectConf.getJavaSecurityLoginConf());
            }
            try {
                LoginUtil.securityPrepare(checkConnectConf.getPrinciple(), checkConnectConf.getKeytab(),
                        checkConnectConf.getJavaSecurityKrb5Conf(), props);
            } catch (IOException e) {
                LOGGER.error("", e);
            }
        }
    }

    /**
     * Returns inclusive MIN and MAX partition indexes. With no spec the range is the whole topic:
     * 6 partitions give MIN 0 and MAX 5.
     */
    private static HashMap<String, Integer> arrangePartitionMap(Integer psSize, String partitionStr) {
        HashMap<String, Integer> map = new HashMap<>();
        if (partitionStr == null) {
            map.put("MIN", 0);
            map.put("MAX", psSize - 1);
            return map;
        }
        // A spec that splits into exactly two parts is a range, so "2-4" gives MIN 2 and MAX 4;
        // anything else is read as one number. Text that is not an integer makes Integer.parseInt
        // throw NumberFormatException, which nothing in this class catches.
        String[] ptRange = partitionStr.split("-");
        if (ptRange.length == 2) {
            int min = Integer.parseInt(ptRange[0]);
            int max = Integer.parseInt(ptRange[1]);
            // The string round-trip rejects forms like "01" or "+2"; MAX must be a partition
            // index, e.g. "0-6" with 6 partitions fails.
            if ((min + "").equals(ptRange[0]) && (max + "").equals(ptRange[1]) && max < psSize && max >= min) {
                map.put("MIN", min);
                map.put("MAX", max);
                return map;
            } else {
                LOGGER.error("invalid partition {}, max partition index is {}", partitionStr, psSize - 1);
                return null;
            }
        } else {
            // A single number n means partitions 0 through n. With 6 partitions, "3" gives MIN 0
            // and MAX 3, while "6" is rejected because MAX must stay below the partition count.
            int max = Integer.parseInt(partitionStr);
            int min = 0;
            if ((max + "").equals(partitionStr) && max < psSize && max >= min) {
                map.put("MIN", 0);
                map.put("MAX", max);
                return map;
            } else {
                LOGGER.error("invalid partition {}, max partition index is {}", partitionStr, psSize - 1);
                return null;
            }
        }
    }
}
