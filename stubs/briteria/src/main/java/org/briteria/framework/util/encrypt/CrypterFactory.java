/* Stand-in for the briteria framework class CrypterFactory: only the members this project calls. */
package org.briteria.framework.util.encrypt;

import java.util.Locale;

/**
 * Hands out crypters by type name.
 */
public final class CrypterFactory {
    /**
     * AES in CBC mode, see {@link AesCbcCrypter}.
     */
    public static final String AES_CBC = "AES_CBC";

    private CrypterFactory() {
    }

    /**
     * Crypter of the given type.
     *
     * @param type type name, e.g. "AES_CBC" (any letter case)
     * @return a crypter; its key is read on first use
     * @throws IllegalArgumentException the type is unknown
     */
    public static Crypter getCrypter(String type) {
        if (type != null && AES_CBC.equals(type.toUpperCase(Locale.ROOT))) {
            return new AesCbcCrypter();
        }
        throw new IllegalArgumentException("Unsupported crypter type: " + type);
    }
}
