/* Stand-in for the Kettle class org.pentaho.di.core.BlockingRowSet: a bounded-free queue of rows. */
package org.pentaho.di.core;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.pentaho.di.core.row.RowMetaInterface;

/**
 * Thread-safe RowSet over a queue.
 */
public class BlockingRowSet implements RowSet {
    /**
     * Unbounded, unlike Kettle's queue sized by the constructor: here putRow never waits for room
     * and always returns true.
     */
    private final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
    private volatile RowMetaInterface rowMeta;
    private volatile boolean done;

    @Override
    public boolean putRow(RowMetaInterface rowMeta, Object[] rowData) {
        this.rowMeta = rowMeta;
        return queue.offer(rowData);
    }

    @Override
    public Object[] getRowWait(long timeout, TimeUnit unit) {
        try {
            return queue.poll(timeout, unit);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    @Override
    public RowMetaInterface getRowMeta() {
        return rowMeta;
    }

    @Override
    public void setDone() {
        done = true;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public int size() {
        return queue.size();
    }
}
