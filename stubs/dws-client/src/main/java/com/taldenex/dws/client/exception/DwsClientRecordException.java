/* Stand-in for the DWS table client's class DwsClientRecordException: only the members this project calls. */
package com.taldenex.dws.client.exception;

import com.taldenex.dws.client.model.Record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records that a flush could not write; getExceptions().get(i) is the error of getRecords().get(i).
 */
public class DwsClientRecordException extends DwsClientException {
    private static final long serialVersionUID = 1L;

    private final List<Record> records;
    private final List<DwsClientException> exceptions;

    public DwsClientRecordException(List<Record> records, List<DwsClientException> exceptions) {
        super(exceptions.get(0).getCode(),
                records.size() + " record(s) failed to write, first error: " + exceptions.get(0).getMessage(),
                exceptions.get(0).getOriginal());
        this.records = Collections.unmodifiableList(new ArrayList<>(records));
        this.exceptions = Collections.unmodifiableList(new ArrayList<>(exceptions));
    }

    public List<Record> getRecords() {
        return records;
    }

    public List<DwsClientException> getExceptions() {
        return exceptions;
    }
}
