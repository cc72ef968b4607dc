/* Stand-in for the briteria framework's AES/CBC crypter behind CrypterFactory.getCrypter("AES_CBC"). */
package org.briteria.framework.util.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.briteria.framework.AppProperties;

/**
 * AES/CBC/PKCS5Padding with a random IV per message; cipher text is Base64(iv[16] | cipher text).
 * The key is the setting crypter_aes_key (see {@link AppProperties}): Base64 of 16, 24 or 32 bytes,
 * read on first use so that getting the crypter never fails.
 */
final class AesCbcCrypter implements Crypter {
    static final String PROP_KEY = "crypter_aes_key";

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LEN = 16;

    private final SecureRandom random = new SecureRandom();

    private volatile SecretKeySpec key;

    @Override
    public String encrypt(String plainText) {
        byte[] iv = new byte[IV_LEN];
        random.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, IV_LEN + body.length);
            System.arraycopy(body, 0, out, IV_LEN, body.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES_CBC encrypt failed", e);
        }
    }

    @Override
    public String decrypt(String cipherText) {
        byte[] data = Base64.getDecoder().decode(cipherText.trim());
        if (data.length < IV_LEN * 2) {
            throw new IllegalArgumentException("AES_CBC cipher text too short");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(data, 0, IV_LEN));
            return new String(cipher.doFinal(data, IV_LEN, data.length - IV_LEN), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("AES_CBC decrypt failed", e);
        }
    }

    private SecretKeySpec key() {
        SecretKeySpec current = key;
        if (current == null) {
            String encoded = AppProperties.get(PROP_KEY);
            if (encoded == null || encoded.isEmpty()) {
                throw new IllegalStateException("No AES key: set " + PROP_KEY);
            }
            byte[] raw = Base64.getDecoder().decode(encoded);
            if (raw.length != 16 && raw.length != 24 && raw.length != 32) {
                throw new IllegalStateException(PROP_KEY + " must be Base64 of 16, 24 or 32 bytes");
            }
            current = new SecretKeySpec(raw, "AES");
            key = current;
        }
        return current;
    }
}
