/* Stand-in for the DWS table client's enum WriteMode: only the modes this project names. */
package com.taldenex.dws.client.model;

/**
 * How a committed record is written; the order is part of the contract (callers pick a mode by
 * its ordinal).
 */
public enum WriteMode {
    /**
     * Insert, or update the row with the same primary key where the table has one.
     */
    AUTO,
    /**
     * Insert only; a row whose primary key exists fails.
     */
    INSERT,
    /**
     * Update the row with the same primary key; a record matching no row changes nothing. Needs a
     * primary key.
     */
    UPDATE
}
