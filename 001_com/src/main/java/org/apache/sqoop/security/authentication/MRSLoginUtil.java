/*
 * Prepares Kerberos login for this JVM by setting global system properties and writing a temporary
 * JAAS file. securityPrepare runs the steps in a fixed order: it sets the krb5 configuration path,
 * then the ZooKeeper server principal, then calls setJaasConfFile. setJaasConfFile builds the file
 * text through getJaasConfContent and getModuleContext, writes it with writeJaasConfFile, and
 * points java.security.auth.login.config at the result. All of this is JVM-wide state, so a later
 * call replaces what an earlier call set.
 */
package org.apache.sqoop.security.authentication;

import com.huawei.gds.kafka.common.enums.ModuleEnum;

import io.netty.util.internal.ThrowableUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.sqoop.common.SecurityConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MRSLoginUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(MRSLoginUtil.class);

    /**
     * set jaas conf path and inside it, set keytab path and principal
     */
    public static void setJaasConfFile(String principal, String keyTabPath) throws IOException {
        // A new file of this call in the temp directory, named after the OS user, so concurrent
        // logins of the same user each keep their own file.
        File jaasFile = File.createTempFile(System.getProperty("user.name") + ".", ".jaas.conf",
                new File(System.getProperty("java.io.tmpdir")));
        // The file is deleted only at normal JVM exit, so every call leaves one more file in the
        // temp directory until then.
        jaasFile.deleteOnExit();
        String jaasPath = jaasFile.getPath();
        // Escape backslashes in the path
        jaasPath = jaasPath.replace("\\", "\\\\");

        writeJaasConfFile(jaasPath, principal, keyTabPath);
        // The property is set only after the write succeeds, so a failed write keeps whatever JAAS
        // path was set before.
        System.setProperty("java.security.auth.login.config", jaasPath);
    }

    /**
     * System.setProperty throws NullPointerException on a null value, so the IOException is
     * reached only when the read-back value differs, for example after a concurrent change by
     * another thread.
     */
    public static void setZookeeperServerPrincipalProperty(String zkServerPrincipal) throws IOException {
        System.setProperty("zookeeper.server.principal", zkServerPrincipal);
        String actual = System.getProperty("zookeeper.server.principal");
        if (actual != null && actual.equals(zkServerPrincipal)) {
            return;
        }

        throw new IOException("zookeeper.server.principal is null or " + actual + " is not " + zkServerPrincipal + ".");
    }

    /**
     * Follows the same set-then-verify pattern as the ZooKeeper principal method.
     */
    public static void setKrb5ConfigProperty(String krb5ConfFile) throws IOException {
        System.setProperty("java.security.krb5.conf", krb5ConfFile);
        String actual = System.getProperty("java.security.krb5.conf");
        if ((actual != null) && (actual.equals(krb5ConfFile))) {
            return;
        }
        throw new IOException("java.security.krb5.conf" + " is null or" + actual + " is not "
                + krb5ConfFile + ".");
    }

    /**
     * The whole file content goes out in one write; close runs in finally whether or not writing
     * succeeded.
     */
    private static void writeJaasConfFile(String jaasPath, String principal, String keyTabPath) throws IOException {
        File file = new File(jaasPath);
        FileWriter writer = new FileWriter(file);
        try {
            writer.write(getJaasConfContent(principal, keyTabPath));
            writer.flush();
        } catch (IOException e) {
            throw new IOException(" create jaas.conf is failed");
        } finally {
            writer.close();
        }
    }

    /**
     * Concatenates one section per ModuleEnum constant in declaration order, so each module name
     * becomes its own login entry sharing the same principal and keytab.
     */
    private static String getJaasConfContent(String principal, String keytabFile) {
        ModuleEnum[] allModule = ModuleEnum.values();
        StringBuilder builder = new StringBuilder();
        for (ModuleEnum module : allModule) {
            builder.append(getModuleContext(principal, keytabFile, module));
        }
        return builder.toString();
    }

    /**
     * Builds one entry of the form "<module name> {", the login module line, its options, then
     * "};", with the last option ending in ";" to close the module entry.
     */
    private static String getModuleContext(String userPrincipal, String keyTabPath, ModuleEnum moduleEnum) {
        StringBuilder builder = new StringBuilder();
        // The IS_IBM branch names a different Krb5LoginModule and passes the keytab through
        // credsType and useKeytab instead of useKeyTab and keyTab.
        if (!SecurityConstants.IS_IBM) {
            builder.append(moduleEnum.getModuleName()).append(" {").append(SecurityConstants.LINE_SEPARATOR_PROPERTY);
            builder.append("com.sun.security.auth.module.Krb5LoginModule required")
                    .append(SecurityConstants.LINE_SEPARATOR_PROPERTY);
            builder.append("useKeyTab=true").append(SecurityConstants.LINE_SEPARATOR_PROPERTY);
            builder.append("keyTab=\"" + keyTabPath + "\"").append(SecurityConstants.LINE_SEPARATOR_PROPERTY);
            builder.append("principal=\"" + userPrincipal + "\"").append(SecurityConstants.LINE_SEPARATOR_PROPERTY);
            builder.append("useTicketCache=false").append(SecurityConstants.LINE_SEPARATOR_PROPERTY);
            builder.append("storeKey=true").append(SecurityConstants.LINE_SEPARATOR_PROPERTY);
            builder.append("debug=true;").append(SecurityConstants.LINE_SEPARATOR_PROPERTY);
            builder.append("};").append(SecurityConstants.LINE_SEPARATOR_PROPERTY);
        } else {
            builder.append(moduleEnum.getModuleName()).append(" {").append(SecurityConstants.LINE_SEPARATOR_PROPERTY);
            builder.append("com.ibm.security.auth.module.Krb5LoginModule required")
                    .append(SecurityConstants.LINE_SEPARATOR_PROPERTY);
            builder.append("credsType=both").append(SecurityConstants.LINE_SEPARATOR_PROPERTY);
            builder.append("principal=\"" + userPrincipal + "\"").append(SecurityConstants.LINE_SEPARATOR_PROPERTY);
            builder.append("useKeytab=\"" + keyTabPath + "\"").append(SecurityConstants.LINE_SEPARATOR_PROPERTY);
            builder.append("debug=true;").append(SecurityConstants.LINE_SEPARATOR_PROPERTY);
            builder.append("};").append(SecurityConstants.LINE_SEPARATOR_PROPERTY);
        }
        return builder.toString();
    }

    public static void securityPrepare(String principal, String krbFile, String keyTabFile,
                                       String zookeeperServerPrincipal) {
        String userKeyTabFile = keyTabFile.replace("\\", "\\\\");
        String krb5ConfFile = krbFile.replace("\\", "\\\\");
        // An IOException from an earlier step skips the later ones and is only logged, so the
        // caller gets no sign of failure.
        try {
            setKrb5ConfigProperty(krb5ConfFile);
            setZookeeperServerPrincipalProperty(zookeeperServerPrincipal);
            setJaasConfFile(principal, userKeyTabFile);
        } catch (IOException e) {
            LOGGER.error("[MRSLoginUtil] process method securityPrepare is error, error message: {}", ThrowableUtil.stackTraceToString(e));
        }
    }
}
