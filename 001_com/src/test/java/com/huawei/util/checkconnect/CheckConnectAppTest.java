package com.huawei.util.checkconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.security.auth.login.Configuration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.iotservice.IotModelServer;

/**
 * The connection check from its start: the local PostgreSQL (stubs/services) as target database, a
 * closed port, a host that does not resolve, a missing required option, the TLS checks of the IoT model service
 * and of Kafka over SSL, and Kafka with a Kerberos login, from a keytab or from a JAAS file.
 */
class CheckConnectAppTest {
    /**
     * Defaults apply when the environment gives none; the folder holds the keytabs, krb5.conf and
     * key stores used below.
     */
    private static final String SERVICES = System.getenv().getOrDefault("DWS_SERVICES_DIR", "/tmp/dws-services");

    private static final String KDC = SERVICES + "/kdc";

    /**
     * Base port of the broker; its SSL listener is KAFKA_PORT + 3 and its Kerberos listener
     * KAFKA_PORT + 4, so 9095 and 9096 with the default.
     */
    private static final int KAFKA_PORT = Integer.parseInt(System.getenv().getOrDefault("KAFKA_PORT", "9092"));

    /**
     * The broker's Kerberos listener of stubs/services (KAFKA_PORT + 4).
     */
    private static final String KERBEROS = "localhost:" + (KAFKA_PORT + 4);

    private String output;

    /**
     * Captures what the check prints; System.out is restored and output set in finally, so a
     * throwing run neither leaves stdout redirected nor loses its text for the assertion messages.
     */
    private int run(String... args) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            return CheckConnectApp.run(args);
        } finally {
            System.setOut(original);
            output = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void reachableTargetDatabaseSucceeds() throws Exception {
        int code = run("-ST", "dws", "-H", "127.0.0.1", "-P", "54329", "-U", "dws", "-PWD", "dws", "-D", "dws");

        assertEquals(CheckConnectApp.EXIT_OK, code, output);
        assertTrue(output.contains("Connection check succeeded: dws jdbc:postgresql://127.0.0.1:54329/dws"), output);
    }

    @Test
    void closedPortAndUnknownHostFailWithReason() throws Exception {
        int closedPort;
        // Port 0 takes a free port; closing the socket at once leaves it unbound, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        int code = run("-ST", "dws", "-H", "127.0.0.1", "-P", String.valueOf(closedPort), "-U", "dws", "-PWD", "dws",
            "-D", "dws");
        assertEquals(CheckConnectApp.EXIT_FAILED, code, output);
        assertTrue(output.contains("Connection check failed: dws Connection to 127.0.0.1:" + closedPort + " refused"),
            output);

        long start = System.currentTimeMillis();
        // The .invalid domain never resolves; with a one-second timeout the run must end within
        // ten seconds.
        code = run("-ST", "mysql", "-H", "no-such-host.invalid", "-P", "3306", "-U", "dws", "-PWD", "dws", "-D", "dws",
            "-TIMEOUT", "1");
        assertEquals(CheckConnectApp.EXIT_FAILED, code, output);
        assertTrue(output.startsWith("Connection check failed: mysql "), output);
        assertTrue(System.currentTimeMillis() - start < 10000, "the check ends soon after its timeout");
    }

    @Test
    void missingRequiredOptionIsReported() throws Exception {
        assertEquals(CheckConnectApp.EXIT_INVALID_ARGS,
            run("-ST", "dws", "-P", "54329", "-U", "dws", "-PWD", "dws", "-D", "dws"), output);
        assertTrue(output.contains("invalid arguments: Can not find host in arguments"), output);

        assertEquals(CheckConnectApp.EXIT_INVALID_ARGS, run("-ST", "kafka", "-TOPIC", "t1"), output);
        assertTrue(output.contains("Can not find kafka bootstrap servers in arguments"), output);

        // With no -ST at all, the missing source type is what gets reported.
        assertEquals(CheckConnectApp.EXIT_INVALID_ARGS, run("-H", "127.0.0.1"), output);
        assertTrue(output.contains("Can not find source_type in arguments"), output);
    }

    /**
     * TLS to the IoT model service of stubs/services and to the broker's SSL listener: the certificate must be one of
     * the trust store and name the host connected to, so another host name of the same server and a server with a
     * self-signed certificate of another key fail.
     */
    @Test
    void serverCertificateIsCheckedForTrustAndHost() throws Exception {
        String[] iot = {"-ST", "iot", "-H", "127.0.0.1", "-P", System.getenv().getOrDefault("IOT_PORT", "18443"),
            "-U", "iot-user", "-PWD", "iot-secret"};
        assertEquals(CheckConnectApp.EXIT_OK, run(iot), output);
        iot[3] = "localhost";
        assertEquals(CheckConnectApp.EXIT_FAILED, run(iot), output);
        assertTrue(output.contains("doesn't match"), output);
        // A second server on a free port with the broker's key store: the host is right, but its
        // certificate is not trusted by this check.
        IotModelServer other = IotModelServer.start(0, Paths.get("../stubs/iot-service/models.json"),
            Paths.get(SERVICES, "kafka-ssl", "broker.p12"), "dws-ssl");
        try {
            iot[3] = "127.0.0.1";
            // Index 5 is the port value.
            iot[5] = String.valueOf(other.getPort());
            assertEquals(CheckConnectApp.EXIT_FAILED, run(iot), output);
        } finally {
            other.stop();
        }

        // The SSL listener; index 3 is the bootstrap server, swapped below for localhost on the
        // same port.
        String[] kafka = {"-ST", "kafka", "-KS", "127.0.0.1:" + (KAFKA_PORT + 3), "-SSL_TRUSTSTORE_LOCATION",
            SERVICES + "/kafka-ssl/truststore.jks", "-SSL_TRUSTSTORE_PASSWORD", "dws-ssl", "-TIMEOUT", "10"};
        assertEquals(CheckConnectApp.EXIT_OK, run(kafka), output);
        kafka[3] = "localhost:" + (KAFKA_PORT + 3);
        assertEquals(CheckConnectApp.EXIT_FAILED, run(kafka), output);
    }

    /**
     * The broker's Kerberos listener with the keytab of the client principal, then with the keytab of another
     * principal.
     */
    @Test
    void kafkaKerberosLoginSucceedsAndWrongKeytabFails() throws Exception {
        // The dws keytab must log in and the kafka keytab must not; output keeps only the last
        // run, so the check after the loop is about the wrong keytab.
        for (String keytab : new String[] {"dws", "kafka"}) {
            int code = run("-ST", "kafka", "-KS", KERBEROS, "-KAFKA_CLIENT_SECURITY_MODE", "true", "-SECURITY_PROTOCOL",
                "SASL_PLAINTEXT", "-PRINCIPLE", "dws@DWS.LOCAL", "-KEYTAB", KDC + "/" + keytab + ".keytab",
                "-JAVA_SECURITY_KRB5_CONF", KDC + "/krb5.conf", "-TIMEOUT", "10");
            assertEquals("dws".equals(keytab) ? CheckConnectApp.EXIT_OK : CheckConnectApp.EXIT_FAILED, code, output);
        }
        assertTrue(output.contains("Could not login"), output);
    }

    /**
     * The same listener with a JAAS file instead of principal and keytab. The JVM keeps the JAAS configuration it
     * read first, so this check, like a check of its own process, starts from none.
     */
    @Test
    void kafkaJaasFileLoginSucceeds(@TempDir Path dir) throws Exception {
        Path jaas = Files.write(dir.resolve("jaas.conf"), ("KafkaClient {\n"
            + " com.sun.security.auth.module.Krb5LoginModule required\n useKeyTab=true keyTab=\"" + KDC
            + "/dws.keytab\" principal=\"dws@DWS.LOCAL\" storeKey=true;\n};\n").getBytes(StandardCharsets.UTF_8));
        // Both the property and the installed Configuration are cleared, so the login reads the
        // file this run names and not one left by an earlier test.
        System.clearProperty("java.security.auth.login.config");
        Configuration.setConfiguration(null);
        int code = run("-ST", "kafka", "-KS", KERBEROS, "-KAFKA_CLIENT_SECURITY_MODE", "true", "-SECURITY_PROTOCOL",
            "SASL_PLAINTEXT", "-JAVA_SECURITY_KRB5_CONF", KDC + "/krb5.conf", "-JAVA_SECURITY_AUTH_LOGIN_CONFIG",
            jaas.toString(), "-TIMEOUT", "10");
        assertEquals(CheckConnectApp.EXIT_OK, code, output);
    }
}
