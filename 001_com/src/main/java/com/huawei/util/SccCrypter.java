/*
 * Hands out one shared CryptoAPI through a holder class whose static block runs on the first
 * getSccInstance call. That block initializes the API from scc.conf, found under the
 * scc.config.path system property or else a default directory. A failure there is rethrown as
 * DwsRunTimeException, which the JVM surfaces as ExceptionInInitializerError.
 */
package com.huawei.util;

import com.huawei.gds.kafka.common.exception.DwsRunTimeException;
import com.huawei.seccomponent.crypt.CryptoAPI;

import org.apache.commons.lang3.StringUtils;

public class SccCrypter {

    public static CryptoAPI getSccInstance() {
        return SingletonCryptoAPI.INSTANCE;
    }

    private static class SingletonCryptoAPI {
        private static final CryptoAPI INSTANCE;
        static {
            try {
                INSTANCE = new CryptoAPI();
                String configPath = System.getProperty("scc.config.path");
                configPath = StringUtils.isNotEmpty(configPath)?configPath:"/rds/rpc/config";
                INSTANCE.initialize(configPath + "/scc.conf");
            } catch (Exception e) {
                throw new DwsRunTimeException("Init SCC Crypt API failed. " + e.getMessage());
            }
        }
    }

}
