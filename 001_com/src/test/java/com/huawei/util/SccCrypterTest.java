/*
 * Checks that the shared CryptoAPI from SccCrypter.getSccInstance round-trips a password under the
 * general algorithm, and that StringCrypter decrypts text only under the method it is set to.
 */
package com.huawei.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.huawei.seccomponent.crypt.CryptoAPI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The process-wide CryptoAPI keyed from scc.conf under scc.config.path, and the password decryption
 * the command-line parsers do with it.
 */
class SccCrypterTest {
    @TempDir
    File confDir;

    @Test
    void encryptsAndDecryptsPasswords() throws Exception {
        // A configuration path already set for the JVM takes precedence; otherwise a scc.conf with
        // passphrase, salt and iteration count is written to the temp folder, and the folder path,
        // not the file path, becomes the property.
        if (System.getProperty("scc.config.path") == null) {
            Files.write(new File(confDir, "scc.conf").toPath(),
                Arrays.asList("key.passphrase=scc test passphrase", "key.salt=scc test salt", "key.iterations=1000"),
                StandardCharsets.UTF_8);
            System.setProperty("scc.config.path", confDir.getPath());
        }
        CryptoAPI api = SccCrypter.getSccInstance();
        String general = api.encrypt(CryptoAPI.ALG_GENERAL, "dws");
        String compatible = api.encrypt(CryptoAPI.ALG_SM_COMPATIBLE, "dws");

        assertEquals("dws", api.decrypt(CryptoAPI.ALG_GENERAL, general));
        StringCrypter crypter = new StringCrypter();
        crypter.setCryptoMethod("SMcompatible");
        assertEquals("dws", crypter.decryptString(compatible));
        crypter.setCryptoMethod("generalCipher");
        // A failed decryption shows up as null here, not as an exception.
        assertNull(crypter.decryptString(compatible), "text of the other algorithm is rejected");
    }
}
