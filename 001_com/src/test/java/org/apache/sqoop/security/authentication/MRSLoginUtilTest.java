/*
 * Tests that MRSLoginUtil.securityPrepare writes a JAAS file into java.io.tmpdir, named from
 * user.name, and sets the krb5, ZooKeeper principal and JAAS config system properties. The test
 * saves these properties before the call and restores them afterwards. The file's sections are
 * then read through the JAAS Configuration returned after ThreadLocalJaasConfiguration.init().
 * Per-thread entries are added and cleared, a second login is prepared, and a refresh is checked
 * to serve the new principal.
 */
package org.apache.sqoop.security.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JAAS file and system properties MRSLoginUtil.securityPrepare writes, and the thread-local JAAS
 * configuration that serves that file's entries and per-thread ones.
 */
class MRSLoginUtilTest {
    /**
     * The system properties that securityPrepare overwrites.
     */
    private static final String[] PROPERTIES = {"java.security.krb5.conf",
        "zookeeper.server.principal", "java.security.auth.login.config"};

    /**
     * Only paths under this folder are passed on; the krb5 and keytab files are never created.
     */
    @TempDir
    File dir;

    /**
     * A null value means the property was unset before the test.
     */
    private final Map<String, String> saved = new HashMap<>();

    @AfterEach
    void restoreProperties() {
        for (String name : PROPERTIES) {
            // System.setProperty rejects a null value, so a property that was unset before is
            // cleared instead.
            if (saved.get(name) == null) {
                System.clearProperty(name);
            } else {
                System.setProperty(name, saved.get(name));
            }
        }
    }

    @Test
    void securityPrepareWritesJaasFileServedByThreadLocalConfiguration() throws Exception {
        // Saved before securityPrepare changes them, so the cleanup can put them back.
        for (String name : PROPERTIES) {
            saved.put(name, System.getProperty(name));
        }
        File krb5 = new File(dir, "krb5.conf");
        File keytab = new File(dir, "user.keytab");

        MRSLoginUtil.securityPrepare("dws@EXAMPLE.COM", krb5.getPath(), keytab.getPath(),
            "zookeeper/hadoop.EXAMPLE.COM");

        // The JAAS file is located only through the property the call set.
        File jaas = new File(System.getProperty("java.security.auth.login.config"));
        assertEquals(new File(System.getProperty("java.io.tmpdir")), jaas.getParentFile());
        // The expected name is user.name, then a dot, then any middle part, ending in
        // ".jaas.conf".
        assertTrue(jaas.getName().startsWith(System.getProperty("user.name") + ".")
            && jaas.getName().endsWith(".jaas.conf"), jaas.getName());
        assertEquals(krb5.getPath(), System.getProperty("java.security.krb5.conf"));
        assertEquals("zookeeper/hadoop.EXAMPLE.COM", System.getProperty("zookeeper.server.principal"));
        String text = new String(Files.readAllBytes(jaas.toPath()), StandardCharsets.UTF_8);
        // Every one of the three login sections must be written.
        for (String section : new String[] {"StormClient {", "KafkaClient {", "Client {"}) {
            assertTrue(text.contains(section), text);
        }
        assertTrue(text.contains("keyTab=\"" + keytab.getPath() + "\"") && text.contains("principal=\"dws@EXAMPLE.COM\""),
            text);

        // the file's entries are served through the configuration installed at class load
        ThreadLocalJaasConfiguration.init();
        // The static accessor returns the configuration the init call prepared.
        Configuration config = Configuration.getConfiguration();
        AppConfigurationEntry[] kafka = config.getAppConfigurationEntry("KafkaClient");
        assertNotNull(kafka);
        assertEquals("dws@EXAMPLE.COM", kafka[0].getOptions().get("principal"));

        // per-thread entries: seen by this thread and its children, gone once cleared
        ThreadLocalJaasConfiguration.setJaasConf("DwsTest", "other@EXAMPLE.COM", keytab.getPath());
        assertEquals("other@EXAMPLE.COM", config.getAppConfigurationEntry("DwsTest")[0].getOptions().get("principal"));
        AtomicReference<AppConfigurationEntry[]> inChild = new AtomicReference<>();
        // A thread started after setJaasConf still sees the entry, so per-thread entries pass to
        // child threads.
        Thread child = new Thread(() -> inChild.set(config.getAppConfigurationEntry("DwsTest")));
        child.start();
        child.join();
        assertNotNull(inChild.get());
        // This clears only the current thread's entries; the file's sections remain.
        ThreadLocalJaasConfiguration.clearAppConfEntriesInLocalThread();
        assertNull(config.getAppConfigurationEntry("DwsTest"));

        // refresh reads the file of the new login (the JDK's reader needs --add-opens, see the surefire argLine);
        // the file of the first one keeps its principal
        MRSLoginUtil.securityPrepare("new@EXAMPLE.COM", krb5.getPath(), keytab.getPath(), "zookeeper/hadoop.EXAMPLE.COM");
        // refresh re-reads the file now named by the property.
        config.refresh();
        assertEquals("new@EXAMPLE.COM", config.getAppConfigurationEntry("KafkaClient")[0].getOptions().get("principal"));
        assertEquals(text, new String(Files.readAllBytes(jaas.toPath()), StandardCharsets.UTF_8));
        ThreadLocalJaasConfiguration.clearAppConfEntriesInLocalThread();
    }
}
