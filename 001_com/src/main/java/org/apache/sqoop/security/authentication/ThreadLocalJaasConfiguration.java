/*
 * Installs itself as the JVM-wide JAAS configuration when the class loads, then answers each
 * lookup from three sources in turn. These are the calling thread's own map, a snapshot of the
 * login configuration file taken at class load, and the configuration that was active before
 * installation. setJaasConf adds per-thread entries, and new threads copy their parent's map when
 * created. refresh re-reads the file into the calling thread's map only. init() does nothing
 * itself and exists so callers can force the static setup to run.
 */
package org.apache.sqoop.security.authentication;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.provider.ConfigFile;

/*
 * JAAS configuration that looks up entries in the current thread first, then in the
 * system jaas file, then in the previously installed configuration.
 */
public class ThreadLocalJaasConfiguration extends Configuration {

    private static final Logger logger = LoggerFactory.getLogger(ThreadLocalJaasConfiguration.class);

    /**
     * Static initializers run in textual order, so this captures the prior configuration before
     * the static block installs CONFIG; moved below it, this would point at CONFIG itself and
     * lookups would recurse.
     */
    private static Configuration baseConfig = Configuration.getConfiguration();

    private static final ThreadLocalJaasConfiguration CONFIG;

    /**
     * childValue gives each child a fresh HashMap holding the parent's entries, so later puts or
     * clears in either thread do not reach the other, though the entry arrays themselves are
     * shared.
     */
    private static InheritableThreadLocal<Map<String, AppConfigurationEntry[]>> threadApps = new InheritableThreadLocal<Map<String, AppConfigurationEntry[]>>() {
        @Override
        protected Map<String, AppConfigurationEntry[]> childValue(Map<String, AppConfigurationEntry[]> parentValue) {
            Map<String, AppConfigurationEntry[]> apps = new HashMap<>(1);
            if (parentValue != null) {
                apps.putAll(parentValue);
            }

            return apps;
        }

        @Override
        protected Map<String, AppConfigurationEntry[]> initialValue() {
            return new HashMap<>(1);
        }
    };

    /**
     * Filled once in the static block; refresh never updates it.
     */
    private static Map<String, AppConfigurationEntry[]> sysApps = new ConcurrentHashMap<>();

    static {
        Map<String, List<AppConfigurationEntry>> entries = getAppConfigEntries();
        for (Map.Entry<String, List<AppConfigurationEntry>> entry : entries.entrySet()) {
            logger.info("Pollux jaas config init: {}->{}", entry.getKey(), entryToString(entry.getValue()));
            sysApps.put(entry.getKey(), entry.getValue().toArray(new AppConfigurationEntry[0]));
        }
        CONFIG = new ThreadLocalJaasConfiguration();
        Configuration.setConfiguration(CONFIG);
    }

    /*
     * The configuration is thread local.
     */
    private ThreadLocalJaasConfiguration() {

    }

    /*
     * Called by other class to trigger the static code.
     */
    public static void init() {

    }

    public static void setJaasConf(String loginContextName, String principal, String keytabFile) {
        // Reinstalls CONFIG if other code replaced the global configuration, since entries stored
        // below are reached only through CONFIG.
        if (Configuration.getConfiguration() != CONFIG) {
            Configuration.setConfiguration(CONFIG);
        }

        Configuration config = new LoginUtil.JaasConfiguration(loginContextName, principal, keytabFile);
        AppConfigurationEntry[] entries = config.getAppConfigurationEntry(loginContextName);
        // If the built configuration has no entry for the name, nothing is stored and earlier
        // entries for that name stay in place.
        if (entries != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("setJaasConfig: {}->{}", loginContextName, ThreadLocalJaasConfiguration.entryToString(Arrays.asList(entries)));
            }

            threadApps.get().put(loginContextName, entries);
        }
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        AppConfigurationEntry[] entries = threadApps.get().get(name);
        if (entries != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Get app configuration from thread local, {}->{}", name, entryToString(Arrays.asList(entries)));
            }
            return entries;
        }

        entries = sysApps.get(name);
        if (entries != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Get app configuration from sys, {}->{}", name, entryToString(Arrays.asList(entries)));
            }
            return entries;
        }

        // When no source knows the name, the result is null.
        if (baseConfig != null) {
            entries = baseConfig.getAppConfigurationEntry(name);
            if (entries != null) {
                logger.info("Get app configuration from base configuration, {}->{}", name, entryToString(Arrays.asList(entries)));
            }
        }

        return entries;
    }

    /*
     * Clear all configuration in current thread.
     */
    public static void clearAppConfEntriesInLocalThread() {
        // Clears only the calling thread's map; child threads that already copied it keep their
        // entries.
        threadApps.get().clear();
    }

    @Override
    public synchronized void refresh() {
        logger.debug("Begin to refresh jaas, {}", Thread.currentThread().getName());
        // Entries from the re-read file overwrite same-named entries that setJaasConf put in this
        // thread, which is why it warns.
        Map<String, AppConfigurationEntry[]> apps = threadApps.get();
        for (Map.Entry<String, List<AppConfigurationEntry>> entry : getAppConfigEntries().entrySet()) {
            if (apps.get(entry.getKey()) != null) {
                logger.warn("Jaas {} already exist, overwrite.", entry.getKey());
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Refresh login configuration: {}:{}->{}", Thread.currentThread().getName(),
                        entry.getKey(), entryToString(entry.getValue()));
            }

            apps.put(entry.getKey(), entry.getValue().toArray(new AppConfigurationEntry[0]));
        }
    }

    /**
     * Uses the JDK's internal ConfigFile.Spi to re-parse the login configuration files, such as
     * the one named by java.security.auth.login.config, then reads its private configuration map
     * by reflection. Any failure, including a missing class or field or denied access, is logged
     * and yields an empty map.
     */
    private static Map<String, List<AppConfigurationEntry>> getAppConfigEntries() {
        try {
            ConfigFile.Spi spi = new ConfigFile.Spi();
            spi.engineRefresh();
            Field field = ConfigFile.Spi.class.getDeclaredField("configuration");
            field.setAccessible(true);

            @SuppressWarnings("unchecked")
            Map<String, List<AppConfigurationEntry>> entries = (Map<String, List<AppConfigurationEntry>>) field
                    .get(spi);

            return entries == null ? new HashMap<>() : entries;
        } catch (Exception | LinkageError e) {
            logger.error("Get java.security.auth.login.config failed", e);
            return new HashMap<>();
        }
    }

    /**
     * Each entry appends module name, control flag and options separated by four spaces;
     * consecutive entries are joined with no separator.
     */
    private static String entryToString(List<AppConfigurationEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return "{}";
        }

        StringBuilder buffer = new StringBuilder();
        for (AppConfigurationEntry entry : entries) {
            buffer.append(entry.getLoginModuleName()).append("    ").append(entry.getControlFlag())
                    .append("    ").append(entry.getOptions().toString());
        }

        return buffer.toString();
    }
}
