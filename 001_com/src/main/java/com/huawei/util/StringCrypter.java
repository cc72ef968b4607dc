package com.huawei.util;

import com.huawei.seccomponent.crypt.CryptoAPI;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decrypts passwords given on the command line with the process-wide CryptoAPI of SccCrypter.
 * GENERALCIPHER and SMCOMPATIBLE pick the CryptoAPI algorithm; with no method set, or "clearText",
 * the text is returned as given.
 */
public class StringCrypter {
    private static final Logger LOGGER = LoggerFactory.getLogger(StringCrypter.class);

    /**
     * Method name for text that is not encrypted.
     */
    public static final String CLEARTEXT = "CLEARTEXT";

    public static final String GENERALCIPHER = "GENERALCIPHER";

    public static final String SMCOMPATIBLE = "SMCOMPATIBLE";

    /**
     * Encryption methods callers may pass to setCryptoMethod, in upper case.
     */
    public static final Set<String> availableCrypterType =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(GENERALCIPHER, SMCOMPATIBLE)));

    /**
     * Stays clear text until setCryptoMethod is called.
     */
    private String cryptoMethod = CLEARTEXT;

    /**
     * Sets the method by name in any letter case; null means clear text.
     *
     * @param cryptoMethod GENERALCIPHER, SMCOMPATIBLE or clearText
     */
    public void setCryptoMethod(String cryptoMethod) {
        // Trimmed and upper-cased, so "clearText" and " generalcipher " match the constants. An
        // empty or blank name becomes "" and matches none, so decryptString then returns null.
        this.cryptoMethod = cryptoMethod == null ? CLEARTEXT : cryptoMethod.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Decrypts the text with the set method.
     *
     * @param text cipher text, or clear text when no method is set
     * @return the clear text, or null when the text cannot be decrypted or the method is unknown
     */
    public String decryptString(String text) {
        // Null text comes back as null for every method, without touching SccCrypter.
        if (text == null || CLEARTEXT.equals(cryptoMethod)) {
            return text;
        }
        int algorithm;
        if (GENERALCIPHER.equals(cryptoMethod)) {
            algorithm = CryptoAPI.ALG_GENERAL;
        } else if (SMCOMPATIBLE.equals(cryptoMethod)) {
            algorithm = CryptoAPI.ALG_SM_COMPATIBLE;
        } else {
            // An unknown method gives null, never the text itself, so cipher text is not taken as
            // a password.
            LOGGER.error("Unsupported crypto method {}.", cryptoMethod);
            return null;
        }
        try {
            // Initializing SccCrypter can fail here. Those errors are caught below like decryption
            // failures, and the result is null.
            return SccCrypter.getSccInstance().decrypt(algorithm, text);
        } catch (GeneralSecurityException | RuntimeException | LinkageError e) {
            // The cipher text is never logged; SccCrypter's first failure to initialize shows up
            // here as ExceptionInInitializerError, later ones as NoClassDefFoundError.
            LOGGER.error("Decrypt string with {} failed: {}", cryptoMethod, e.toString());
            return null;
        }
    }
}
