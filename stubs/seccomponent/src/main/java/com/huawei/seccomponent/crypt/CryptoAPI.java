/* Stand-in for the security component library class CryptoAPI: only the members this project calls. */
package com.huawei.seccomponent.crypt;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts short secrets (passwords) with keys derived from a conf file.
 *
 * <p>The conf file is a properties file:
 * <pre>
 * key.passphrase=...      secret the keys are derived from (required)
 * key.salt=...            salt of the derivation (required)
 * key.iterations=10000    PBKDF2 iterations (optional)
 * </pre>
 * Two algorithms are offered. {@link #ALG_GENERAL} is AES-256/GCM; its text is
 * Base64(iv[12] | cipher text | tag). {@link #ALG_SM_COMPATIBLE} keeps the layout of the SM-compatible
 * mode (128-bit block key in CBC mode, then a MAC over iv and cipher text) with AES-128 and HMAC-SHA256
 * in place of SM4 and SM3, which the JDK does not ship; its text is Base64(iv[16] | cipher text | mac[32]).
 */
public class CryptoAPI {
    /**
     * AES-256/GCM.
     */
    public static final int ALG_GENERAL = 0;

    /**
     * AES-128/CBC with an HMAC-SHA256 over iv and cipher text.
     */
    public static final int ALG_SM_COMPATIBLE = 1;

    private static final String PROP_PASSPHRASE = "key.passphrase";
    private static final String PROP_SALT = "key.salt";
    private static final String PROP_ITERATIONS = "key.iterations";
    private static final int DEFAULT_ITERATIONS = 10000;

    private static final int GENERAL_KEY_LEN = 32;
    private static final int COMPAT_KEY_LEN = 16;
    private static final int COMPAT_MAC_KEY_LEN = 32;
    private static final int GCM_IV_LEN = 12;
    private static final int GCM_TAG_BITS = 128;
    private static final int CBC_IV_LEN = 16;
    private static final int MAC_LEN = 32;

    private final SecureRandom random = new SecureRandom();

    private volatile SecretKeySpec generalKey;
    private volatile SecretKeySpec compatKey;
    private volatile SecretKeySpec compatMacKey;

    /**
     * Reads the conf file and derives the keys; a later call replaces them.
     *
     * @param confFile path of the conf file
     * @throws IOException the file cannot be read or lacks the passphrase or the salt
     * @throws GeneralSecurityException the key derivation is not available
     */
    public synchronized void initialize(String confFile) throws IOException, GeneralSecurityException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(confFile)) {
            props.load(in);
        }
        String passphrase = props.getProperty(PROP_PASSPHRASE);
        String salt = props.getProperty(PROP_SALT);
        if (passphrase == null || passphrase.isEmpty()) {
            throw new IOException("No " + PROP_PASSPHRASE + " in " + confFile);
        }
        if (salt == null || salt.isEmpty()) {
            throw new IOException("No " + PROP_SALT + " in " + confFile);
        }
        int iterations = DEFAULT_ITERATIONS;
        String iterationText = props.getProperty(PROP_ITERATIONS);
        if (iterationText != null && !iterationText.trim().isEmpty()) {
            try {
                iterations = Integer.parseInt(iterationText.trim());
            } catch (NumberFormatException e) {
                throw new IOException("Invalid " + PROP_ITERATIONS + " in " + confFile, e);
            }
        }

        int total = GENERAL_KEY_LEN + COMPAT_KEY_LEN + COMPAT_MAC_KEY_LEN;
        PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), iterations,
                total * 8);
        byte[] material;
        try {
            material = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
        generalKey = new SecretKeySpec(material, 0, GENERAL_KEY_LEN, "AES");
        compatKey = new SecretKeySpec(material, GENERAL_KEY_LEN, COMPAT_KEY_LEN, "AES");
        compatMacKey = new SecretKeySpec(material, GENERAL_KEY_LEN + COMPAT_KEY_LEN, COMPAT_MAC_KEY_LEN, "HmacSHA256");
        Arrays.fill(material, (byte) 0);
    }

    /**
     * Encrypts UTF-8 text.
     *
     * @param algorithm {@link #ALG_GENERAL} or {@link #ALG_SM_COMPATIBLE}
     * @param plainText text to encrypt
     * @return Base64 cipher text
     * @throws GeneralSecurityException the cipher fails
     */
    public String encrypt(int algorithm, String plainText) throws GeneralSecurityException {
        byte[] plain = plainText.getBytes(StandardCharsets.UTF_8);
        byte[] out;
        if (algorithm == ALG_GENERAL) {
            byte[] iv = randomBytes(GCM_IV_LEN);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, requireKey(generalKey), new GCMParameterSpec(GCM_TAG_BITS, iv));
            out = concat(iv, cipher.doFinal(plain));
        } else if (algorithm == ALG_SM_COMPATIBLE) {
            byte[] iv = randomBytes(CBC_IV_LEN);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, requireKey(compatKey), new IvParameterSpec(iv));
            byte[] body = concat(iv, cipher.doFinal(plain));
            out = concat(body, mac(body, 0, body.length));
        } else {
            throw new IllegalArgumentException("Unknown algorithm " + algorithm);
        }
        return Base64.getEncoder().encodeToString(out);
    }

    /**
     * Decrypts what {@link #encrypt(int, String)} gave with the same algorithm and conf file.
     *
     * @param algorithm {@link #ALG_GENERAL} or {@link #ALG_SM_COMPATIBLE}
     * @param cipherText Base64 cipher text
     * @return the UTF-8 text
     * @throws GeneralSecurityException the text is not valid for this key, or was altered
     */
    public String decrypt(int algorithm, String cipherText) throws GeneralSecurityException {
        byte[] data;
        try {
            data = Base64.getDecoder().decode(cipherText.trim());
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Cipher text is not Base64", e);
        }
        byte[] plain;
        if (algorithm == ALG_GENERAL) {
            if (data.length < GCM_IV_LEN + GCM_TAG_BITS / 8) {
                throw new GeneralSecurityException("Cipher text too short");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, requireKey(generalKey),
                    new GCMParameterSpec(GCM_TAG_BITS, data, 0, GCM_IV_LEN));
            plain = cipher.doFinal(data, GCM_IV_LEN, data.length - GCM_IV_LEN);
        } else if (algorithm == ALG_SM_COMPATIBLE) {
            if (data.length < CBC_IV_LEN + CBC_IV_LEN + MAC_LEN) {
                throw new GeneralSecurityException("Cipher text too short");
            }
            int bodyLen = data.length - MAC_LEN;
            byte[] expected = mac(data, 0, bodyLen);
            if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(data, bodyLen, data.length))) {
                throw new GeneralSecurityException("Cipher text MAC mismatch");
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, requireKey(compatKey), new IvParameterSpec(data, 0, CBC_IV_LEN));
            plain = cipher.doFinal(data, CBC_IV_LEN, bodyLen - CBC_IV_LEN);
        } else {
            throw new IllegalArgumentException("Unknown algorithm " + algorithm);
        }
        return new String(plain, StandardCharsets.UTF_8);
    }

    private byte[] mac(byte[] data, int offset, int len) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(requireKey(compatMacKey));
        mac.update(data, offset, len);
        return mac.doFinal();
    }

    private static SecretKeySpec requireKey(SecretKeySpec key) {
        if (key == null) {
            throw new IllegalStateException("CryptoAPI is not initialized");
        }
        return key;
    }

    private byte[] randomBytes(int len) {
        byte[] bytes = new byte[len];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] out = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }
}
