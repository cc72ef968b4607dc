/* Stand-in for the briteria framework interface Crypter: only the members this project calls. */
package org.briteria.framework.util.encrypt;

/**
 * Symmetric text encryption; cipher text is Base64.
 */
public interface Crypter {
    /**
     * Encrypts UTF-8 text.
     *
     * @param plainText text to encrypt
     * @return Base64 cipher text
     */
    String encrypt(String plainText);

    /**
     * Decrypts what {@link #encrypt(String)} gave with the same key.
     *
     * @param cipherText Base64 cipher text
     * @return the text
     */
    String decrypt(String cipherText);
}
