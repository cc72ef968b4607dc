/*
 * Hashes the bytes of "abc" through a stream subclass that records its closing. It checks the
 * standard SHA-256 digest, that the stream was closed, and that a null stream gives an empty
 * array.
 */
package org.apache.sqoop.security.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/**
 * SHA-256 of a stream, which is closed afterwards.
 */
class SHA256UtilsTest {
    @Test
    void hashesStreamAndClosesIt() throws IOException {
        AtomicBoolean closed = new AtomicBoolean();
        // Records the close, then still closes the underlying stream.
        ByteArrayInputStream in = new ByteArrayInputStream("abc".getBytes(StandardCharsets.US_ASCII)) {
            @Override
            public void close() throws IOException {
                closed.set(true);
                super.close();
            }
        };

        byte[] hash = SHA256Utils.computeSHA256ForFile(in);

        // Each byte becomes two lower-case hex digits, so a negative byte prints as ff and not as
        // a sign.
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02x", b));
        }
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hex.toString());
        assertTrue(closed.get());
        // A null stream gives a zero-length array rather than an exception.
        assertEquals(0, SHA256Utils.computeSHA256ForFile(null).length);
    }
}
