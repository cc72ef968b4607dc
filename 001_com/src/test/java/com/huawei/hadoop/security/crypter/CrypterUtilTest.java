/*
 * Checks that CrypterUtil.encrypt and decrypt round-trip a text with non-ASCII characters, with
 * the key read from the crypter_aes_key system property.
 */
package com.huawei.hadoop.security.crypter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * Encrypt and decrypt round trip through the AES_CBC crypter, keyed by the AppProperties setting.
 */
class CrypterUtilTest {
    @Test
    void decryptsWhatItEncrypts() {
        // A key already set for the JVM is kept; otherwise the Base64 form of 16 ASCII bytes is
        // set, which is the length of an AES-128 key.
        if (System.getProperty("crypter_aes_key") == null) {
            System.setProperty("crypter_aes_key",
                Base64.getEncoder().encodeToString("0123456789abcdef".getBytes(StandardCharsets.US_ASCII)));
        }
        String cipherText = CrypterUtil.encrypt("dws password \u53e3\u4ee4");

        assertNotEquals("dws password \u53e3\u4ee4", cipherText);
        assertNotEquals(cipherText, CrypterUtil.encrypt("dws password \u53e3\u4ee4"), "a fresh IV per message");
        assertEquals("dws password \u53e3\u4ee4", CrypterUtil.decrypt(cipherText));
    }
}
