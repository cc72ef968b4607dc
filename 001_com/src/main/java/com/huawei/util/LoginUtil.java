package com.huawei.util;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.sqoop.security.authentication.KafkaLoginUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kerberos login of the Kafka clients for every Kafka type other than MRS (which goes through
 * MRSLoginUtil): checks the files, then sets krb5.conf for the JVM and the keytab login on the
 * client properties, or a given JAAS file for the JVM.
 */
public class LoginUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoginUtil.class);

    private LoginUtil() {
    }

    /**
     * Prepares the Kerberos login of one Kafka client. A JAAS file named in props under
     * java.security.auth.login.config stands instead of principal and keytab, and krb5.conf is then
     * checked only when given.
     *
     * @param principal Kerberos principal, e.g. user@EXAMPLE.COM
     * @param keytabFile keytab of the principal
     * @param krb5ConfFile krb5.conf path
     * @param props Kafka client properties, given the JAAS login
     * @throws IOException the principal is empty or a file is missing
     */
    public static void securityPrepare(String principal, String keytabFile, String krb5ConfFile, Properties props)
            throws IOException {
        // When set, the JAAS file path replaces the principal and keytab.
        Object jaasFile = props.get(KafkaLoginUtil.JAVA_SECURITY_LOGIN_CONF);
        if (jaasFile != null) {
            checkFile("JAAS", jaasFile.toString());
        } else if (principal == null || principal.trim().isEmpty()) {
            throw new IOException("Kerberos principal is empty.");
        } else {
            checkFile("keytab", keytabFile);
        }
        // krb5.conf must exist without a JAAS file, or whenever its path is given. With a JAAS
        // file and no path, null is passed on.
        if (jaasFile == null || krb5ConfFile != null) {
            checkFile("krb5.conf", krb5ConfFile);
        }
        // Every check comes first, so a missing file throws before anything is set on the JVM or
        // on props.
        KafkaLoginUtil.setKrb5Config(krb5ConfFile);
        KafkaLoginUtil.setJaasConfig(principal, keytabFile, krb5ConfFile, props);
        LOGGER.info("Kerberos login prepared for {}.", jaasFile != null ? jaasFile : principal);
    }

    /**
     * A blank path fails as "not set". A directory or an unreadable file fails too.
     */
    private static void checkFile(String what, String path) throws IOException {
        if (path == null || path.trim().isEmpty()) {
            throw new IOException("The " + what + " file is not set.");
        }
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) {
            throw new IOException("The " + what + " file " + path + " does not exist or is not readable.");
        }
    }
}
