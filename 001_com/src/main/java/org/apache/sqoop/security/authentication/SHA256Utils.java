/*
 * Computes the SHA-256 digest of everything read from an input stream, reusing one MessageDigest
 * per thread; the stream is read fully and closed, even when reading fails.
 */
package org.apache.sqoop.security.authentication;

import com.huawei.gds.kafka.common.exception.DwsRunTimeException;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.hadoop.io.IOUtils;

public class SHA256Utils {
    /**
     * MessageDigest instances are not thread-safe, so each thread gets its own; a missing SHA-256
     * provider surfaces as an unchecked exception on first use.
     */
    private static ThreadLocal<MessageDigest> digesterFactory = ThreadLocal.withInitial(() -> {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw DwsRunTimeException.wrapException(e);
        }
    });

    /*
     * Returns the per-thread cached digester, reset for reuse.
     */
    private static MessageDigest getDigester() {
        MessageDigest digester = digesterFactory.get();
        digester.reset();
        return digester;
    }

    static byte[] computeSHA256ForFile(InputStream in) throws IOException {
        // A null stream yields an empty array rather than an exception.
        if (in == null) {
            return new byte[0];
        }

        MessageDigest digester = getDigester();
        try (DigestInputStream dis = new DigestInputStream(in, digester)) {
            // Bytes pass through the digest and are discarded, read in 131072-byte chunks.
            IOUtils.copyBytes(dis, new IOUtils.NullOutputStream(), 131072);
            return digester.digest();
        }finally {
            IOUtils.closeStream(in);
        }
    }
}
