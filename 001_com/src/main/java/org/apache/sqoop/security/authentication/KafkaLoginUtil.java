package org.apache.sqoop.security.authentication;

import com.huawei.gds.kafka.common.enums.ModuleEnum;

import java.util.Map;
import java.util.Properties;

import javax.security.auth.login.AppConfigurationEntry;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kerberos login of one Kafka client through its own properties (sasl.jaas.config), so clients of
 * different principals can live in one process; only krb5.conf is JVM-wide.
 */
public class KafkaLoginUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaLoginUtil.class);

    public static final String JAVA_SECURITY_KRB5_CONF = "java.security.krb5.conf";

    public static final String JAVA_SECURITY_LOGIN_CONF = "java.security.auth.login.config";

    public static final String SASL_JAAS_CONFIG = "sasl.jaas.config";

    public static final String SASL_KERBEROS_SERVICE_NAME = "sasl.kerberos.service.name";

    /**
     * Service name of the brokers' Kerberos principal when none is configured.
     */
    public static final String DEFAULT_KERBEROS_SERVICE_NAME = "kafka";

    private KafkaLoginUtil() {
    }

    /**
     * Sets the JVM-wide krb5.conf path; an empty path leaves the current setting.
     *
     * @param krb5ConfFile krb5.conf path
     */
    public static void setKrb5Config(String krb5ConfFile) {
        if (StringUtils.isEmpty(krb5ConfFile)) {
            LOGGER.warn("No krb5.conf given, keep {}={}.", JAVA_SECURITY_KRB5_CONF,
                    System.getProperty(JAVA_SECURITY_KRB5_CONF));
            return;
        }
        // A system property, so it affects every Kerberos client in the JVM.
        System.setProperty(JAVA_SECURITY_KRB5_CONF, krb5ConfFile);
        LOGGER.info("Set {}={}.", JAVA_SECURITY_KRB5_CONF, krb5ConfFile);
    }

    /**
     * Gives the Kafka client its Kerberos login. A JAAS file named in props under
     * java.security.auth.login.config is used as it is (the key is not a Kafka setting and is taken
     * out of props); otherwise props get a keytab login for the principal as sasl.jaas.config.
     *
     * @param principal Kerberos principal
     * @param keytabFile keytab of the principal
     * @param krb5ConfFile krb5.conf path, set JVM-wide when given
     * @param props Kafka client properties
     * @throws IllegalArgumentException neither a JAAS file nor principal and keytab are given
     */
    public static void setJaasConfig(String principal, String keytabFile, String krb5ConfFile, Properties props) {
        // Set only when it differs from the current value, to avoid re-logging the change for
        // every client.
        if (StringUtils.isNotEmpty(krb5ConfFile)
                && !krb5ConfFile.equals(System.getProperty(JAVA_SECURITY_KRB5_CONF))) {
            setKrb5Config(krb5ConfFile);
        }
        // A service name that is already configured is kept.
        props.putIfAbsent(SASL_KERBEROS_SERVICE_NAME, DEFAULT_KERBEROS_SERVICE_NAME);

        // Always removed, even when blank, so the key never reaches the Kafka client.
        Object jaasFile = props.remove(JAVA_SECURITY_LOGIN_CONF);
        if (jaasFile != null && StringUtils.isNotEmpty(jaasFile.toString())) {
            // A JVM-wide setting. It applies to every client without its own sasl.jaas.config.
            // Nothing is added to props.
            System.setProperty(JAVA_SECURITY_LOGIN_CONF, jaasFile.toString());
            LOGGER.info("Kafka client logs in with the JAAS file {}.", jaasFile);
            return;
        }

        if (StringUtils.isEmpty(principal) || StringUtils.isEmpty(keytabFile)) {
            throw new IllegalArgumentException("Kerberos login needs a principal and a keytab, or a JAAS file.");
        }
        String contextName = ModuleEnum.KAFKA.getModuleName();
        AppConfigurationEntry[] entries =
                new LoginUtil.JaasConfiguration(contextName, principal, keytabFile).getAppConfigurationEntry(contextName);
        // Replaces any sasl.jaas.config already in props.
        props.put(SASL_JAAS_CONFIG, toJaasConfigValue(entries));
        LOGGER.info("Kafka client logs in as {} with keytab {}.", principal, keytabFile);
    }

    /**
     * Writes entries in the JAAS file syntax Kafka reads from sasl.jaas.config, e.g.
     * {@code com.sun.security.auth.module.Krb5LoginModule required useKeyTab="true" ...;}
     */
    private static String toJaasConfigValue(AppConfigurationEntry[] entries) {
        StringBuilder builder = new StringBuilder();
        for (AppConfigurationEntry entry : entries) {
            // Entries are separated by a space, and each ends with ';'.
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(entry.getLoginModuleName()).append(' ').append(controlFlagName(entry.getControlFlag()));
            for (Map.Entry<String, ?> option : entry.getOptions().entrySet()) {
                // Every option value is quoted, whatever its type, e.g. useKeyTab="true".
                builder.append(' ').append(option.getKey()).append("=\"")
                        .append(quote(String.valueOf(option.getValue()))).append('"');
            }
            builder.append(';');
        }
        return builder.toString();
    }

    private static String controlFlagName(AppConfigurationEntry.LoginModuleControlFlag flag) {
        if (flag == AppConfigurationEntry.LoginModuleControlFlag.REQUISITE) {
            return "requisite";
        }
        if (flag == AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT) {
            return "sufficient";
        }
        if (flag == AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL) {
            return "optional";
        }
        // Covers REQUIRED and any flag not matched above.
        return "required";
    }

    /**
     * Kafka's parser treats a backslash in a quoted value as an escape, so backslashes (Windows
     * paths) and quotes are escaped.
     */
    private static String quote(String value) {
        // Backslashes are escaped first, so the ones added before quotes are not doubled. Example:
        // C:\k becomes C:\\k.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
