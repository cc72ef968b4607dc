package org.apache.sqoop.security.authentication;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.apache.sqoop.common.SecurityConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kerberos keytab login entries built in memory, the same entries MRSLoginUtil writes to its JAAS
 * file.
 */
public class LoginUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoginUtil.class);

    private static final String SUN_KRB5_LOGIN_MODULE = "com.sun.security.auth.module.Krb5LoginModule";

    private static final String IBM_KRB5_LOGIN_MODULE = "com.ibm.security.auth.module.Krb5LoginModule";

    private LoginUtil() {
    }

    /**
     * JAAS configuration holding one keytab login entry under one login context name; any other
     * name has no entry.
     */
    public static class JaasConfiguration extends Configuration {
        private final String loginContextName;

        private final AppConfigurationEntry[] entries;

        public JaasConfiguration(String loginContextName, String principal, String keytabFile) {
            this.loginContextName = loginContextName;
            Map<String, String> options = new HashMap<>();
            String loginModule;
            // The IBM JDK has its own login module and option names, as in MRSLoginUtil.
            if (!SecurityConstants.IS_IBM) {
                loginModule = SUN_KRB5_LOGIN_MODULE;
                options.put("useKeyTab", "true");
                options.put("keyTab", keytabFile);
                options.put("principal", principal);
                // Login comes only from the keytab; storeKey keeps the key in the Subject, and
                // refreshKrb5Config rereads krb5.conf on each login.
                options.put("useTicketCache", "false");
                options.put("storeKey", "true");
                options.put("refreshKrb5Config", "true");
            } else {
                loginModule = IBM_KRB5_LOGIN_MODULE;
                options.put("credsType", "both");
                options.put("principal", principal);
                // The IBM module takes the keytab path as the value of useKeytab; credsType both
                // asks for initiator and acceptor credentials.
                options.put("useKeytab", keytabFile);
            }
            // Kerberos module tracing follows this class's logger, so it is on only while this
            // class logs at debug level.
            options.put("debug", String.valueOf(LOGGER.isDebugEnabled()));
            this.entries = new AppConfigurationEntry[] {
                new AppConfigurationEntry(loginModule, AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)
            };
        }

        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            // A null context name matches no name, and JAAS treats the null return as having no
            // entry.
            if (loginContextName != null && loginContextName.equals(name)) {
                // Each call returns a new array, so a caller that changes it leaves this
                // configuration's entries as they are.
                return entries.clone();
            }
            return null;
        }
    }
}
