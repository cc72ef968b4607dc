package com.huawei.gds.kafka.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Kafka security from the server's command line (see {@link ServerRun}): user and password over the broker's
 * SASL_PLAINTEXT (PLAIN) listener, SSL with the trust store stubs/services made, both over SASL_SSL, and
 * Kerberos keytab logins granted by the KDC of stubs/services.
 */
class KafkaSecurityEndToEndTest {
    private static final String SCHEMA = "security_e2e";

    /**
     * The keystores, keytab and krb5.conf are read from the folder stubs/services filled, by
     * default /tmp/dws-services.
     */
    private static final String SERVICES = System.getenv().getOrDefault("DWS_SERVICES_DIR", "/tmp/dws-services");

    private static final String TRUSTSTORE = SERVICES + "/kafka-ssl/truststore.jks";

    private static final String KDC = SERVICES + "/kdc";

    /**
     * The broker's Kerberos (GSSAPI) listener, under the host name of its service principal.
     */
    private static final String KERBEROS = "localhost:" + (ServerRun.KAFKA_PORT + 4);

    @TempDir
    File instanceDir;

    /**
     * The schema is made once, and each test adds a table of its own name to it, so the tests do
     * not share rows.
     */
    @BeforeAll
    static void createSchema() throws Exception {
        ServerRun.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE", "CREATE SCHEMA " + SCHEMA);
    }

    @Test
    void userAndPasswordOverSasl() throws Exception {
        // Each listener sits at a fixed offset from ServerRun.KAFKA_PORT: +2 SASL_PLAINTEXT, +3
        // SSL, +4 Kerberos, +5 SASL_SSL.
        readThrough("127.0.0.1:" + (ServerRun.KAFKA_PORT + 2), "t_sasl", "-KAFKA_USERNAME", "dws",
                "-KAFKA_PASSWORD", "dws");
    }

    @Test
    void sslWithTrustStore() throws Exception {
        readThrough("127.0.0.1:" + (ServerRun.KAFKA_PORT + 3), "t_ssl", "-SSL_TRUSTSTORE_LOCATION", TRUSTSTORE,
                "-SSL_TRUSTSTORE_PASSWORD", "dws-ssl");
    }

    @Test
    void userAndPasswordWithTrustStoreOverSaslSsl() throws Exception {
        readThrough("127.0.0.1:" + (ServerRun.KAFKA_PORT + 5), "t_sasl_ssl", "-KAFKA_USERNAME", "dws",
                "-KAFKA_PASSWORD", "dws", "-SSL_TRUSTSTORE_LOCATION", TRUSTSTORE,
                "-SSL_TRUSTSTORE_PASSWORD", "dws-ssl");
    }

    /**
     * mrs-kafka: the realm of krb5.conf completes the principal and MRSLoginUtil writes the keytab login into
     * the JAAS file the consumers read; the KDC of stubs/services grants it for the broker's Kerberos listener.
     */
    @Test
    void mrsKafkaKerberosLogin() throws Exception {
        // The principal is given without a realm, so krb5.conf has to supply it.
        readThrough(KERBEROS, "t_krb_mrs", "-KT", "mrs-kafka", "-JAVA_SECURITY_KRB5_CONF", KDC + "/krb5.conf",
                "-PRINCIPLE", "dws", "-KEYTAB", KDC + "/dws.keytab");
    }

    /**
     * Other Kafka types in security mode: the given protocol stays and every consumer gets the keytab login.
     */
    @Test
    void securityModeKerberosLogin() throws Exception {
        // Here the principal carries its realm, since only the mrs-kafka type completes it.
        readThrough(KERBEROS, "t_krb", "-KAFKA_CLIENT_SECURITY_MODE", "true", "-SECURITY_PROTOCOL", "SASL_PLAINTEXT",
                "-PRINCIPLE", "dws@DWS.LOCAL", "-KEYTAB", KDC + "/dws.keytab", "-JAVA_SECURITY_KRB5_CONF",
                KDC + "/krb5.conf");
    }

    /**
     * Other Kafka types in security mode with a JAAS file of the user's instead of principal and keytab.
     */
    @Test
    void securityModeJaasFileLogin() throws Exception {
        File jaas = new File(instanceDir, "jaas.conf");
        // The JAAS file must have a KafkaClient section, the login context the Kafka client reads.
        Files.write(jaas.toPath(), ("KafkaClient {\n com.sun.security.auth.module.Krb5LoginModule required\n"
                + " useKeyTab=true keyTab=\"" + KDC + "/dws.keytab\" principal=\"dws@DWS.LOCAL\" storeKey=true;\n};\n")
                .getBytes(StandardCharsets.UTF_8));
        readThrough(KERBEROS, "t_krb_jaas", "-KAFKA_CLIENT_SECURITY_MODE", "true", "-SECURITY_PROTOCOL",
                "SASL_PLAINTEXT", "-JAVA_SECURITY_KRB5_CONF", KDC + "/krb5.conf", "-JAVA_SECURITY_AUTH_LOGIN_CONFIG",
                jaas.getPath());
    }

    /**
     * Runs the server on the given listener with the options, produces one insert to a new topic and
     * waits for its row.
     */
    private void readThrough(String kafka, String table, String... options) throws Exception {
        // Each test gets its own topic and table, so a row can only come from this run.
        String topic = ServerRun.createTopic("security_" + table, 1);
        ServerRun.execute("CREATE TABLE " + SCHEMA + "." + table + " (id int PRIMARY KEY, name varchar(20), "
                + ServerRun.EXTEND_COLUMNS + ")");
        List<String> args = new ArrayList<>(ServerRun.EXTEND_ARGS);
        args.addAll(Arrays.asList(options));
        // This start takes the listener address in place of the default broker.
        try (ServerRun server = ServerRun.start(instanceDir, kafka, topic, "cdc.json", SCHEMA, args)) {
            ServerRun.produce(topic, ServerRun.insert("S1." + table, 1, "a"));
            server.awaitRows("SELECT id || ':' || name FROM " + SCHEMA + "." + table, "1:a");
        }
    }
}
