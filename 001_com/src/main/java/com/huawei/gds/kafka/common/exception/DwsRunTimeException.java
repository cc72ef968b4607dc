package com.huawei.gds.kafka.common.exception;

/**
 * Unchecked counterpart of {@link DwsOperatorException}, for failures that cannot be declared.
 */
public class DwsRunTimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DwsRunTimeException(String message) {
        super(message);
    }

    public DwsRunTimeException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Wraps any throwable; an unchecked DwsRunTimeException is handed back as it is.
     *
     * @param e the cause
     * @return the exception to throw
     */
    public static DwsRunTimeException wrapException(Throwable e) {
        // Handing it back as it is keeps repeated wrapping from nesting.
        if (e instanceof DwsRunTimeException) {
            return (DwsRunTimeException) e;
        }
        // The cause's message, which may be null, becomes this message; the stack trace stays in
        // the cause.
        return new DwsRunTimeException(e.getMessage(), e);
    }
}
