/*
 * Turns command-line arguments into a CheckConnectConf that describes one connection check against
 * a database, a Kafka cluster or an IoT endpoint. parse builds the option set, parses the
 * arguments, then hands off to processParams, which requires a source type, resolves the timeout
 * and dispatches to one per-type handler. The Kafka path runs in a fixed order: SSL settings, then
 * Kerberos settings, then MRS-specific fixes, because each later step reads values the earlier one
 * wrote. Passwords go through one decryption rule, chosen by the shared ENCRYPT_TYPE option.
 */
package com.huawei.util.checkconnect;

import com.huawei.gds.kafka.common.enums.KafkaTypeEnum;
import com.huawei.gds.kafka.common.exception.DwsOperatorException;
import com.huawei.util.StringCrypter;

import io.netty.util.internal.ThrowableUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods, and its one mutable state is the options field, which is rebuilt by
 * each parse or help call.
 */
public class CheckConnectConfParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(CheckConnectConfParser.class);
    /**
     * These defaults are applied only in processSSLExtraParams and processKerberosParams, when the
     * matching option is absent or empty.
     */
    private static final String DEFAULT_SASL_MECHANISM = "PLAIN";
    private static final String DEFAULT_SSL_ENABLED_PROTOCOLS = "TLSv1.2";
    private static final String DEFAULT_SSL_ENDPOINT_ALGORITHM = "https";
    private static final String DEFAULT_SASL_KERBEROS_SERVICE_NAME = "kafka";
    /**
     * Kafka security protocol names written into the conf by processSSLExtraParams.
     */
    private static final String SASL_SSL = "SASL_SSL";
    private static final String SASL_PLAINTEXT = "SASL_PLAINTEXT";
    private static final String SSL = "SSL";
    private static final String PLAINTEXT = "PLAINTEXT";

    /**
     * Holds the option set built most recently by getCliOptions, so parse and printHelp each
     * replace it with a fresh one.
     */
    private static Options options = null;

    /**
     * Returns null both when parsing fails and when help is printed, so callers must treat null as
     * "nothing to check". A DwsOperatorException from validation propagates to the caller.
     */
    public static CheckConnectConf parse(String[] args) throws
            DwsOperatorException {
        // argument values may contain passwords, so only their count is logged
        LOGGER.debug("args count is {}", args.length);
        CommandLineParser parser = new BasicParser();
        CommandLine cmd;
        try {
            options = getCliOptions();
            // The true flag makes the parser stop at the first token it does not recognise instead
            // of failing, so stray trailing words do not cause a ParseException.
            cmd = parser.parse(options, args, true);
        } catch (ParseException e) {
            LOGGER.error("Failed to parse arguments.", e);
            return null;
        }

        // An empty argument list prints usage instead of reaching processParams, which would
        // otherwise throw because source_type is missing.
        if (cmd == null || cmd.getOptions() == null || cmd.getOptions().length == 0 || cmd.hasOption("HELP")) {
            printHelp();
            return null;
        }

        CheckConnectConf conf = new CheckConnectConf();
        processParams(cmd, conf);
        return conf;
    }

    /**
     * Each option has a short name used in hasOption and getOptionValue lookups throughout this
     * class, and a long name; every option takes a value.
     */
    private static Options getCliOptions() {
        options = new Options();
        options.addOption("ST", "source_type", true, "Check connection type: mysql/oracle/dws/kafka/iot");
        options.addOption("H", "host", true, "IP address for database.");
        options.addOption("P", "port", true, "Port for database.");
        options.addOption("U", "user", true, "User name.");
        options.addOption("PWD", "password", true, "Password.");
        options.addOption("D", "database", true, "Database.");
        options.addOption("KS", "kafka_servers", true, "Kafka servers, split by ','");
        options.addOption("KT", "kafka_type", true, "Kafka type: iot-kafka/mrs-kafka/dms-kafka/default-kafka");
        options.addOption("ENCRYPT_TYPE", "encrypt_type", true, "Encrypt type, support: generalCipher/SMcompatible/cleartext");
        options.addOption("TIMEOUT", "timeout", true, "Time out second, if not set it'll be 2 second.");
        options.addOption("TOPIC", "topic", true, "kafka topic.");
        options.addOption("KAFKA_CLIENT_SECURITY_MODE", "kafka_client_security_mode", true, "kafka client security mode : true/false.");
        options.addOption("SASL_KERBEROS_SERVICE_NAME", "sasl_kerberos_service_name", true, "kafka kerberos config.");
        options.addOption("KERBEROS_DOMAIN_NAME", "kerberos_domain_name", true, "kafka kerberos config.");
        options.addOption("SECURITY_PROTOCOL", "security_protocol", true, "kafka kerberos config.");
        options.addOption("JAVA_SECURITY_AUTH_LOGIN_CONFIG", "java_security_auth_login_config", true, "kafka kerberos config.");
        options.addOption("PRINCIPLE", "principle", true, "kafka kerberos config.");
        options.addOption("ZOOKEEPER_SERVER_PRINCIPLE", "zookeeper_server_principal", true, "kafka kerberos config.");
        options.addOption("JAVA_SECURITY_KRB5_CONF", "java_security_krb5_conf", true, "kafka kerberos config.");
        options.addOption("KEYTAB", "keytab", true, "kafka kerberos config.");
        options.addOption("SSL_TRUSTSTORE_LOCATION", "ssl_truststore_location", true, "kafka ssl config.");
        options.addOption("SSL_TRUSTSTORE_PASSWORD", "ssl_truststore_password", true, "kafka ssl config.");
        options.addOption("SASL_MECHANISM", "sasl_mechanism", true, "kafka ssl config ");
        options.addOption("SSL_ENDPOINT_IDENTIFICATION_ALGORITHM", "ssl_endpoint_identification_algorithm", true, "kafka ssl config.");
        options.addOption("SSL_ENABLED_PROTOCOLS", "ssl_enabled_protocols", true, "kafka ssl config.");
        return options;
    }

    /**
     * Source type and timeout are common to all checks. The source type is then matched
     * case-insensitively to pick exactly one handler, and any other value throws.
     */
    private static void processParams(CommandLine cmd, CheckConnectConf conf) throws DwsOperatorException {
        if (!cmd.hasOption("ST")) {
            LOGGER.error("Can not find source_type in arguments");
            throw new DwsOperatorException("Can not find source_type in arguments");
        }
        conf.setSourceType(cmd.getOptionValue("ST"));
        if (!cmd.hasOption("TIMEOUT")) {
            //如果没有timeout参数则为2000毫秒
            conf.setTimeout(2000);
        } else {
            // A non-numeric value makes parseInt throw NumberFormatException, which is not caught
            // here.
            int timeout = Integer.parseInt(cmd.getOptionValue("TIMEOUT"));
            if (timeout < 1) {
                throw new DwsOperatorException("Invalid timeout input. Must be positive integer.");
            }
            // The option is given in seconds but stored in milliseconds, e.g. "5" becomes 5000.
            // Without the option the value is 2000, and 0 or negatives are rejected above.
            conf.setTimeout(timeout * 1000);
        }

        if (conf.getSourceType().equalsIgnoreCase("DWS") || conf.getSourceType().equalsIgnoreCase("ORACLE") || conf.getSourceType().equalsIgnoreCase("MYSQL")) {
            processDBParams(cmd, conf);
        } else if (conf.getSourceType().equalsIgnoreCase("KAFKA")) {
            processKafkaParams(cmd, conf);
        } else if (conf.getSourceType().equalsIgnoreCase("IOT")) {
            processIotParams(cmd, conf);
        } else {
            LOGGER.error("Invalid check type");
            throw new DwsOperatorException("Invalid check type");
        }
    }

    /**
     * For database checks, host, port, user, password and database are all mandatory, and the
     * first missing one throws. The password is decoded before the database option is checked.
     */
    private static void processDBParams(CommandLine cmd, CheckConnectConf conf) throws DwsOperatorException {
        if (!cmd.hasOption("H")) {
            LOGGER.info("Can not find host in arguments");
            throw new DwsOperatorException("Can not find host in arguments");
        }
        conf.setHost(cmd.getOptionValue("H"));
        if (!cmd.hasOption("P")) {
            LOGGER.info("Can not find port in arguments");
            throw new DwsOperatorException("Can not find port in arguments");
        }
        conf.setPort(cmd.getOptionValue("P"));
        if (!cmd.hasOption("U")) {
            LOGGER.info("Can not find user_name in arguments");
            throw new DwsOperatorException("Can not find user_name in arguments");
        }
        conf.setUser(cmd.getOptionValue("U"));
        if (!cmd.hasOption("PWD")) {
            LOGGER.info("Can not find password in arguments");
            throw new DwsOperatorException("Can not find encrypted password in arguments");
        }
        processPassword(cmd, conf);

        if (!cmd.hasOption("D")) {
            LOGGER.info("Can not find database in arguments");
            throw new DwsOperatorException("Can not find database in arguments");
        }
        conf.setDatabase(cmd.getOptionValue("D"));
    }

    /**
     * Only bootstrap servers are mandatory for Kafka. User, password, topic and Kafka type are
     * optional, because their presence decides the security protocol derived later.
     */
    private static void processKafkaParams(CommandLine cmd, CheckConnectConf conf) throws DwsOperatorException {
        if (!cmd.hasOption("KS")) {
            LOGGER.info("Can not find kafka bootstrap servers in arguments");
            throw new DwsOperatorException("Can not find kafka bootstrap servers in arguments");
        }
        conf.setKafkaServers(cmd.getOptionValue("KS"));

        if (!cmd.hasOption("U")) {
            LOGGER.info("Can not find user_name in arguments");
        } else {
            conf.setUser(cmd.getOptionValue("U"));
        }

        if (!cmd.hasOption("PWD")) {
            LOGGER.info("Can not find password in arguments");
        } else {
            // Decoding the password here, before processSSLParams, matters because
            // processSSLExtraParams uses a non-empty user and password to choose a SASL protocol.
            processPassword(cmd, conf);
        }

        if (cmd.hasOption("TOPIC")) {
            conf.setTopic(cmd.getOptionValue("TOPIC"));
        }

        if (cmd.hasOption("KT")) {
            conf.setKafkaType(cmd.getOptionValue("KT"));
        }

        // An explicit security-mode option wins. Otherwise, supplying a krb5 config alone switches
        // the mode on, and in every other case it is off, so the mode is always set before
        // processKerberosParams reads it.
        if (cmd.hasOption("KAFKA_CLIENT_SECURITY_MODE")) {
            String kafkaClientSecurityModeString = cmd.getOptionValue("KAFKA_CLIENT_SECURITY_MODE");
            // The comparison ignores case: "TRUE" gives true, while "yes" or an empty value gives
            // false.
            Boolean kafkaClientSecurityMode = StringUtils.isNotEmpty(kafkaClientSecurityModeString) ? kafkaClientSecurityModeString.toLowerCase(Locale.ROOT).equals("true") : Boolean.FALSE;
            conf.setKafkaClientSecurityMode(kafkaClientSecurityMode);
        }else if (cmd.hasOption("JAVA_SECURITY_KRB5_CONF")) {
            conf.setKafkaClientSecurityMode(Boolean.TRUE);
        }else{
            conf.setKafkaClientSecurityMode(Boolean.FALSE);
        }
        // Order matters here. processKerberosParams reads the security mode set just above, and
        // processPersonalParams reads the security protocol and the krb5 path that the two
        // previous calls store.
        processSSLParams(cmd, conf);
        processKerberosParams(cmd, conf);
        processPersonalParams(conf);
    }

    /**
     * Copies each SSL/SASL option given, then derives the final protocol and defaults from what is
     * now in the conf.
     */
    private static void processSSLParams(CommandLine cmd, CheckConnectConf conf) throws DwsOperatorException {
        if (cmd.hasOption("SSL_TRUSTSTORE_LOCATION")) {
            conf.setKafkaSSLTrustStoreLocation(cmd.getOptionValue("SSL_TRUSTSTORE_LOCATION"));
        }
        if (cmd.hasOption("SSL_TRUSTSTORE_PASSWORD")) {
            // The truststore password uses the same ENCRYPT_TYPE as the login password, so both
            // must be encoded the same way.
            processKafkaSSLTrustStorePassword(cmd, conf);
        }
        if (cmd.hasOption("SASL_MECHANISM")) {
            conf.setSaslMechanism(cmd.getOptionValue("SASL_MECHANISM"));
        }
        if (cmd.hasOption("SSL_ENDPOINT_IDENTIFICATION_ALGORITHM")) {
            conf.setKafkaSSLEndPointIdentificationAlgorithm(cmd.getOptionValue("SSL_ENDPOINT_IDENTIFICATION_ALGORITHM"));
        }
        if (cmd.hasOption("SSL_ENABLED_PROTOCOLS")) {
            conf.setKafkaSSLEnabledProtocols(cmd.getOptionValue("SSL_ENABLED_PROTOCOLS"));
        }
        if (cmd.hasOption("SECURITY_PROTOCOL")) {
            conf.setSecurityProtocol(cmd.getOptionValue("SECURITY_PROTOCOL"));
        }

        // This runs after all explicit values are stored, so the derivation sees both the login
        // credentials and the truststore settings.
        processSSLExtraParams(conf);
    }

    /**
     * Does nothing unless security mode is on. As a result, KEYTAB, PRINCIPLE and the other
     * Kerberos options are ignored when the mode is off, even if they are supplied.
     */
    private static void processKerberosParams(CommandLine cmd, CheckConnectConf conf) {
        if (!conf.getKafkaClientSecurityMode()) {
            return;
        }
        if (cmd.hasOption("SASL_KERBEROS_SERVICE_NAME")) {
            conf.setSaslKerberosServiceName(cmd.getOptionValue("SASL_KERBEROS_SERVICE_NAME"));
        } else {
            // The service name always gets a value when security mode is on, falling back to the
            // "kafka" default.
            conf.setSaslKerberosServiceName(DEFAULT_SASL_KERBEROS_SERVICE_NAME);
        }

        if (cmd.hasOption("KERBEROS_DOMAIN_NAME")) {
            conf.setKerberosDomainName(cmd.getOptionValue("KERBEROS_DOMAIN_NAME"));
        }

        if (cmd.hasOption("JAVA_SECURITY_AUTH_LOGIN_CONFIG")) {
            conf.setJavaSecurityLoginConf(cmd.getOptionValue("JAVA_SECURITY_AUTH_LOGIN_CONFIG"));
        }

        if (cmd.hasOption("PRINCIPLE")) {
            conf.setPrinciple(cmd.getOptionValue("PRINCIPLE"));
        }

        if (cmd.hasOption("ZOOKEEPER_SERVER_PRINCIPLE")) {
            conf.setZookeeperServerPrincipal(cmd.getOptionValue("ZOOKEEPER_SERVER_PRINCIPLE"));
        }

        if (cmd.hasOption("KEYTAB")) {
            conf.setKeytab(cmd.getOptionValue("KEYTAB"));
        }

        if (cmd.hasOption("JAVA_SECURITY_KRB5_CONF")) {
            conf.setJavaSecurityKrb5Conf(cmd.getOptionValue("JAVA_SECURITY_KRB5_CONF"));
        }
    }

    /**
     * Picks a protocol from two facts: are both user and password present, and are both truststore
     * location and password present. It fills the endpoint algorithm and SASL mechanism defaults
     * only for the branches that use them.
     */
    private static void processSSLExtraParams(CheckConnectConf conf) {
        // The protocol is captured before the branches run, so an explicit SECURITY_PROTOCOL can
        // be restored after them.
        String givenProtocol = conf.getSecurityProtocol();
        // 1.标志是否设置参数 
        Boolean isUsePassword = StringUtils.isNotEmpty(conf.getUser()) && StringUtils.isNotEmpty(conf.getPassword());
        Boolean isUseSSL = StringUtils.isNotEmpty(conf.getKafkaSSLTrustStoreLocation()) && StringUtils.isNotEmpty(conf.getKafkaSSLTrustStorePassword());
        Boolean isNotEmptySEIA = StringUtils.isNotEmpty(conf.getKafkaSSLEndPointIdentificationAlgorithm());
        Boolean isNotEmptySASLMechanism = StringUtils.isNotEmpty(conf.getSaslMechanism());
        // 2.设置默认值
        String SSLAlgorithm = isNotEmptySEIA ? conf.getKafkaSSLEndPointIdentificationAlgorithm() : DEFAULT_SSL_ENDPOINT_ALGORITHM;
        String SASLMechanism = isNotEmptySASLMechanism ? conf.getSaslMechanism() : DEFAULT_SASL_MECHANISM;
        // 3.设置Properties
        if (isUseSSL && isUsePassword) {
            conf.setSecurityProtocol(SASL_SSL);
            conf.setKafkaSSLEndPointIdentificationAlgorithm(SSLAlgorithm);
            conf.setSaslMechanism(SASLMechanism);
            conf.setKafkaSSLEnabledProtocols(DEFAULT_SSL_ENABLED_PROTOCOLS);
        } else if (isUseSSL && !isUsePassword) {
            conf.setSecurityProtocol(SSL);
            conf.setKafkaSSLEndPointIdentificationAlgorithm(SSLAlgorithm);
            conf.setKafkaSSLEnabledProtocols(DEFAULT_SSL_ENABLED_PROTOCOLS);
        } else if (!isUseSSL && isUsePassword) {
            conf.setSecurityProtocol(SASL_PLAINTEXT);
            conf.setKafkaSSLEndPointIdentificationAlgorithm(SSLAlgorithm);
            conf.setSaslMechanism(SASLMechanism);
        } else if (!isUseSSL && !isUsePassword && StringUtils.isEmpty(conf.getSecurityProtocol())) {
            conf.setSecurityProtocol(PLAINTEXT);
        }
        // a -SECURITY_PROTOCOL given stays
        if (StringUtils.isNotEmpty(givenProtocol)) {
            conf.setSecurityProtocol(givenProtocol);
        }
    }

    /**
     * Applies only when the Kafka type resolves to MRS_KAFKA. It upgrades PLAINTEXT to
     * SASL_PLAINTEXT and fills Kerberos names from the krb5 file's realm.
     */
    private static void processPersonalParams(CheckConnectConf conf) {
        String kafkaType = conf.getKafkaType();
        KafkaTypeEnum kafkaTypeEnum = KafkaTypeEnum.getKafkaType(kafkaType);
        if (Objects.nonNull(kafkaTypeEnum) && kafkaTypeEnum.equals(KafkaTypeEnum.MRS_KAFKA)) {
            // The protocol is non-empty here because processSSLExtraParams always ran before this
            // method.
            if (conf.getSecurityProtocol().equals(PLAINTEXT)) {
                conf.setSecurityProtocol(SASL_PLAINTEXT);
            }

            // The krb5 path is set only when security mode was on in processKerberosParams, so the
            // realm lookup never runs when the mode is off.
            if (StringUtils.isNotEmpty(conf.getJavaSecurityKrb5Conf())) {
                File file = new File(conf.getJavaSecurityKrb5Conf());
                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.contains("default_realm")) {
                            // Only the first line containing default_realm is used. For example,
                            // "default_realm = EXAMPLE.COM" yields "EXAMPLE.COM", then
                            // "zookeeper/hadoop.EXAMPLE.COM" as the ZooKeeper principal and
                            // "hadoop.EXAMPLE.COM" as the domain, unless those were given
                            // explicitly.
                            String realm = line.split("=")[1].trim();
                            if (StringUtils.isEmpty(conf.getZookeeperServerPrincipal())) {
                                conf.setZookeeperServerPrincipal("zookeeper/hadoop." + realm);
                            }
                            if (StringUtils.isEmpty(conf.getKerberosDomainName())) {
                                conf.setKerberosDomainName("hadoop." + realm);
                            }
                            if (StringUtils.isNotEmpty(conf.getPrinciple()) && !conf.getPrinciple().contains("@")) {
                                conf.setPrinciple(conf.getPrinciple() + "@" + realm);
                            }
                            break;
                        }
                    }
                } catch (IOException e) {
                    LOGGER.error("[CheckConnectConfParser] process method processPersonalParams is error,error message:{}", ThrowableUtil.stackTraceToString(e));
                }
            }
        }
    }

    /**
     * For IoT checks, the H option carries the URL. Port is optional, while user and password are
     * required.
     */
    private static void processIotParams(CommandLine cmd, CheckConnectConf conf) throws DwsOperatorException {
        if (!cmd.hasOption("H")) {
            LOGGER.info("Can not find URL in arguments");
            throw new DwsOperatorException("Can not find URL in arguments");
        }
        conf.setHost(cmd.getOptionValue("H"));

        if (cmd.hasOption("P")) {
            conf.setPort(cmd.getOptionValue("P"));
        }

        if (!cmd.hasOption("U")) {
            LOGGER.info("Can not find user_name in arguments");
            throw new DwsOperatorException("Can not find user_name in arguments");
        }
        conf.setUser(cmd.getOptionValue("U"));

        if (!cmd.hasOption("PWD")) {
            LOGGER.info("Can not find password in arguments");
            throw new DwsOperatorException("Can not find encrypted password in arguments");
        }
        processPassword(cmd, conf);
    }

    /**
     * Stores the PWD value either as given or decrypted. Callers check that PWD exists first; the
     * Kafka path skips this method entirely when PWD is absent.
     */
    private static void processPassword(CommandLine cmd, CheckConnectConf conf) throws DwsOperatorException {
        // encrypt type
        String encryptType = null;
        if (cmd.hasOption("ENCRYPT_TYPE")) {
            encryptType = cmd.getOptionValue("ENCRYPT_TYPE");
        }

        // A missing ENCRYPT_TYPE and "cleartext" in any letter case both mean the value is stored
        // unchanged.
        if (encryptType == null || encryptType.equalsIgnoreCase("clearText")) // 明文
        {
            conf.setPassword(cmd.getOptionValue("PWD"));
        } else {
            // Membership is checked on the upper-cased name, but setCryptoMethod receives the name
            // exactly as given.
            if (!StringCrypter.availableCrypterType.contains(encryptType.toUpperCase(Locale.ROOT))) {
                LOGGER.error("Invalid ENCRYPT_TYPE input.");
                throw new DwsOperatorException("Invalid ENCRYPT_TYPE input.");
            }

            StringCrypter crypter = new StringCrypter();
            crypter.setCryptoMethod(encryptType);
            String decryptedPwd = crypter.decryptString(cmd.getOptionValue("PWD"));
            // A null result from decryptString is turned into an exception, so the conf never
            // holds a null decrypted password.
            if (decryptedPwd == null) {
                throw new DwsOperatorException("Decrypt password failed!");
            } else {
                conf.setPassword(decryptedPwd);
            }
        }
    }

    /**
     * Follows the same rule as processPassword, but reads and stores the truststore password
     * instead of the login password.
     */
    private static void processKafkaSSLTrustStorePassword(CommandLine cmd, CheckConnectConf conf) throws
            DwsOperatorException {
        // encrypt type
        String encryptType = null;
        if (cmd.hasOption("ENCRYPT_TYPE")) {
            encryptType = cmd.getOptionValue("ENCRYPT_TYPE");
        }

        if (encryptType == null || encryptType.equalsIgnoreCase("clearText")) // 明文
        {
            conf.setKafkaSSLTrustStorePassword(cmd.getOptionValue("SSL_TRUSTSTORE_PASSWORD"));
        } else {
            if (!StringCrypter.availableCrypterType.contains(encryptType.toUpperCase(Locale.ROOT))) {
                LOGGER.error("Invalid ENCRYPT_TYPE input.");
                throw new DwsOperatorException("Invalid ENCRYPT_TYPE input.");
            }

            StringCrypter crypter = new StringCrypter();
            crypter.setCryptoMethod(encryptType);
            String decryptedPwd = crypter.decryptString(cmd.getOptionValue("SSL_TRUSTSTORE_PASSWORD"));
            if (decryptedPwd == null) {
                throw new DwsOperatorException("Decrypt password failed!");
            } else {
                conf.setKafkaSSLTrustStorePassword(decryptedPwd);
            }
        }
    }

    /**
     * Builds a fresh option set for the usage text, so it works even when called before
     * getCliOptions has run elsewhere.
     */
    private static void printHelp() {
        HelpFormatter hf = new HelpFormatter();
        hf.setWidth(120);
        hf.printHelp("HELP", getCliOptions());
    }
}
