/* Stand-in for the Kettle interface org.pentaho.di.core.RowSet: the row source a step reads from. */
package org.pentaho.di.core;

import java.util.concurrent.TimeUnit;

import org.pentaho.di.core.row.RowMetaInterface;

/**
 * A stream of rows between two steps; the writer calls setDone after its last row.
 */
public interface RowSet {
    boolean putRow(RowMetaInterface rowMeta, Object[] rowData);

    /**
     * The next row, or null when none came within the time-out.
     */
    Object[] getRowWait(long timeout, TimeUnit unit);

    /**
     * Layout of the rows put so far.
     */
    RowMetaInterface getRowMeta();

    void setDone();

    boolean isDone();

    int size();
}
