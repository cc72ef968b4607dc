/* Stand-in for the DWS table client's class DwsClientException: only the members this project calls. */
package com.taldenex.dws.client.exception;

import java.sql.SQLException;

/**
 * A failed client call, with its code and the error that caused it.
 */
public class DwsClientException extends Exception {
    private static final long serialVersionUID = 1L;

    private final ExceptionCode code;
    private final Throwable original;

    public DwsClientException(ExceptionCode code, String message, Throwable original) {
        super(message, original);
        this.code = code;
        this.original = original;
    }

    public DwsClientException(ExceptionCode code, String message) {
        this(code, message, null);
    }

    /**
     * Wraps a database error, the code taken from its SQL state.
     */
    public static DwsClientException of(SQLException exception) {
        return new DwsClientException(ExceptionCode.of(exception), exception.getMessage(), exception);
    }

    public ExceptionCode getCode() {
        return code;
    }

    /**
     * The error the database or driver raised; null when the client itself refused the call.
     */
    public Throwable getOriginal() {
        return original;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + code + "]: " + getMessage();
    }
}
