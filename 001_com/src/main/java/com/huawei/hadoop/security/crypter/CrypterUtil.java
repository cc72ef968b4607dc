/*
 * Wraps one static Crypter, obtained once from CrypterFactory for the name AES_CBC, so that
 * encrypt and decrypt both delegate to that same instance.
 */
package com.huawei.hadoop.security.crypter;

import org.briteria.framework.util.encrypt.Crypter;
import org.briteria.framework.util.encrypt.CrypterFactory;

public final class CrypterUtil {
    private static Crypter crypter = CrypterFactory.getCrypter("AES_CBC");

    public static String encrypt(String plainText) {
        return crypter.encrypt(plainText);
    }

    public static String decrypt(String cipherText) {
        return crypter.decrypt(cipherText);
    }
}
