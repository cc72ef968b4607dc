/* Stand-in for the DWS table client's enum ExceptionCode: only the codes this project and a failed write need. */
package com.taldenex.dws.client.exception;

import java.sql.SQLException;

/**
 * Why a client call failed.
 */
public enum ExceptionCode {
    /**
     * The database could not be reached or the connection broke.
     */
    CONNECTION_ERROR,
    /**
     * A lock could not be had: deadlock, lock time-out or serialization failure.
     */
    LOCK_ERROR,
    /**
     * A constraint refused the row: duplicate key, not null, foreign key, check.
     */
    CONSTRAINT_ERROR,
    /**
     * A value does not fit its column.
     */
    DATA_ERROR,
    /**
     * The caller named a table or column that does not exist, or asked for what the table cannot do.
     */
    INVALID_ARGUMENT,
    /**
     * Any other database error.
     */
    SQL_ERROR;

    /**
     * Chooses the code from the SQL state class of the database's error.
     */
    public static ExceptionCode of(SQLException exception) {
        String state = exception.getSQLState();
        if (state == null || state.startsWith("08") || state.startsWith("57P")) {
            return CONNECTION_ERROR;
        }
        if ("40P01".equals(state) || "55P03".equals(state) || "40001".equals(state)) {
            return LOCK_ERROR;
        }
        if (state.startsWith("23")) {
            return CONSTRAINT_ERROR;
        }
        if (state.startsWith("22")) {
            return DATA_ERROR;
        }
        if ("42P01".equals(state) || "42703".equals(state)) {
            return INVALID_ARGUMENT;
        }
        return SQL_ERROR;
    }
}
