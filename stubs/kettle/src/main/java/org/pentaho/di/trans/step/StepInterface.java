/* Stand-in for the Kettle interface org.pentaho.di.trans.step.StepInterface: only the members this project and its host-side callers use. */
package org.pentaho.di.trans.step;

import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.exception.KettleException;

/**
 * One running copy of a step. The host calls init once, processRow until it returns false, then
 * dispose.
 */
public interface StepInterface {
    boolean init(StepMetaInterface stepMetaInterface, StepDataInterface stepDataInterface);

    /**
     * Handles one input row; false when there is no more work.
     */
    boolean processRow(StepMetaInterface stepMetaInterface, StepDataInterface stepDataInterface)
            throws KettleException;

    void dispose(StepMetaInterface stepMetaInterface, StepDataInterface stepDataInterface);

    /**
     * Rows come in from this row set (the previous step's output).
     */
    void addRowSetToInputRowSets(RowSet rowSet);

    /**
     * Rows put by the step go out to this row set.
     */
    void addRowSetToOutputRowSets(RowSet rowSet);

    long getErrors();

    long getLinesOutput();

    long getLinesRejected();
}
