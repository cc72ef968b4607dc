package com.huawei.gds.kafka.common.exception;

/**
 * Checked exception raised when an operation against the target database or the stream fails.
 */
public class DwsOperatorException extends Exception {
    /**
     * The serialized form is read back as compatible only while this number stays the same.
     */
    private static final long serialVersionUID = 1L;

    public DwsOperatorException(String message) {
        super(message);
    }

    public DwsOperatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
