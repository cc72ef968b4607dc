package com.taldenex.cdm.stream.source;

/**
 * Kind of the records buffered for one table in a batch: only inserts, only deletes, or a mix
 * that includes updates.
 */
public enum RecordType {
    ALL_INSERT,
    ALL_DELETE,
    /**
     * Any batch that is not purely inserts or purely deletes.
     */
    MIXED
}
