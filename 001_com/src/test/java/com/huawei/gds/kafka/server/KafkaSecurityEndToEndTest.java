package com.huawei.gds.kafka.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Kafka security from the server's command line (see {@link ServerRun}): user and password over the broker's
 * SASL_PLAINTEXT (PLAIN) listener, SSL with the trust store stubs/services made, and Kerberos as far as it
 * runs without a KDC: the settings the login utilities write and the consumer properties they give.
 */
class KafkaSecurityEndToEndTest {
    private static final String SCHEMA = "e7b_security";

    private static final String TRUSTSTORE = System.getenv().getOrDefault("DWS_SERVICES_DIR", "/tmp/dws-services")
            + "/kafka-ssl/truststore.jks";

    @TempDir
    File instanceDir;

    @BeforeAll
    static void createSchema() throws Exception {
        ServerRun.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE", "CREATE SCHEMA " + SCHEMA);
    }

    @Test
    void userAndPasswordOverSasl() throws Exception {
        readThrough(ServerRun.KAFKA_PORT + 2, "t_sasl", "-KAFKA_USERNAME", "dws", "-KAFKA_PASSWORD", "dws");
    }

    @Test
    void sslWithTrustStore() throws Exception {
        readThrough(ServerRun.KAFKA_PORT + 3, "t_ssl", "-SSL_TRUSTSTORE_LOCATION", TRUSTSTORE,
                "-SSL_TRUSTSTORE_PASSWORD", "dws-ssl");
    }

    /**
     * mrs-kafka: the realm of krb5.conf completes the principal, MRSLoginUtil writes the keytab login into the
     * JAAS file, and the consumer reads that file's KafkaClient entry over SASL (GSSAPI) until the login fails
     * for want of a key.
     */
    @Test
    void mrsKafkaKerberosSettingsReachTheConsumer() throws Exception {
        File krb5 = write("krb5.conf", "[libdefaults]\n default_realm = EXAMPLE.COM\n");
        File keytab = write("dws.keytab", "");
        try (ServerRun server = ServerRun.start(instanceDir, "e7b_krb", "cdc.json", SCHEMA, Arrays.asList("-KT",
                "mrs-kafka", "-JAVA_SECURITY_KRB5_CONF", krb5.getPath(), "-PRINCIPLE", "dws", "-KEYTAB", keytab.getPath()))) {
            assertTrue(server.process.waitFor(60, TimeUnit.SECONDS), server.output());
            String out = ServerRun.read(new File(instanceDir, "server.out"));
            for (String expected : new String[] {"security.protocol = SASL_PLAINTEXT", "sasl.mechanism = GSSAPI",
                "sasl.kerberos.service.name = kafka", "LoginException: Could not login"}) {
                assertTrue(out.contains(expected), expected + " in\n" + out);
            }
        }
        String jaas = ServerRun.read(new File(System.getProperty("java.io.tmpdir"),
                System.getProperty("user.name") + ".jaas.conf"));
        assertTrue(jaas.contains("KafkaClient {") && jaas.contains("principal=\"dws@EXAMPLE.COM\"")
                && jaas.contains("keyTab=\"" + keytab.getPath() + "\""), jaas);
    }

    /**
     * In security mode the pipeline's consumer gets its login too: here the JAAS file, set for the JVM.
     */
    @Test
    void securityModeGivesThePipelineConsumerItsLogin() throws Exception {
        File jaas = write("jaas.conf", "KafkaClient {\n com.sun.security.auth.module.Krb5LoginModule required;\n};\n");
        String out = readThrough(ServerRun.KAFKA_PORT, "t_krb", "-KAFKA_CLIENT_SECURITY_MODE", "true",
                "-JAVA_SECURITY_AUTH_LOGIN_CONFIG", jaas.getPath());
        assertTrue(out.contains("Kafka client logs in with the JAAS file " + jaas.getPath()), out);
    }

    /**
     * Runs the server on the listener of the port with the options, produces one insert to a new topic and
     * waits for its row; returns the server's output.
     */
    private String readThrough(int port, String table, String... options) throws Exception {
        String topic = ServerRun.createTopic("e7b_" + table, 1);
        ServerRun.execute("CREATE TABLE " + SCHEMA + "." + table + " (id int PRIMARY KEY, name varchar(20), "
                + ServerRun.EXTEND_COLUMNS + ")");
        List<String> args = new ArrayList<>(ServerRun.EXTEND_ARGS);
        args.addAll(Arrays.asList(options));
        try (ServerRun server = ServerRun.start(instanceDir, "127.0.0.1:" + port, topic, "cdc.json", SCHEMA, args)) {
            ServerRun.produce(topic, ServerRun.insert("S1." + table, 1, "a"));
            server.awaitRows("SELECT id || ':' || name FROM " + SCHEMA + "." + table, "1:a");
            return ServerRun.read(new File(instanceDir, "server.out"));
        }
    }

    private File write(String name, String text) throws Exception {
        File file = new File(instanceDir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
