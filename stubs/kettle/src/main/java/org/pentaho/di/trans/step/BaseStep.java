/* Stand-in for the Kettle class org.pentaho.di.trans.step.BaseStep: only the members this project calls or overrides. */
package org.pentaho.di.trans.step;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.logging.KettleLogStore;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.logging.LoggingObjectInterface;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.variables.Variables;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.metastore.api.IMetaStore;

/**
 * Base of running steps: reads rows from the input row sets, sends rows to the output row sets,
 * counts lines and errors, and logs under the step's name. Its variables fall back to the Trans's.
 */
public abstract class BaseStep implements VariableSpace, StepInterface, LoggingObjectInterface {
    /**
     * checkFeedback is true every this many lines.
     */
    private static final long FEEDBACK_SIZE = 50000L;
    private static final long ROW_WAIT_MILLIS = 50L;

    protected LogChannelInterface log;
    /**
     * True until the step has handled its first row.
     */
    public boolean first = true;
    protected Repository repository;
    protected IMetaStore metaStore;

    private final StepMeta stepMeta;
    private final int copyNr;
    private final Trans trans;
    private final Variables variables = new Variables();
    private final List<RowSet> inputRowSets = new CopyOnWriteArrayList<>();
    private final List<RowSet> outputRowSets = new CopyOnWriteArrayList<>();
    private RowMetaInterface inputRowMeta;
    private String partitionID;
    private long linesRead;
    private long linesWritten;
    private long linesOutput;
    private long linesRejected;
    private long errors;
    private volatile boolean stopped;

    public BaseStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
            Trans trans) {
        this.stepMeta = stepMeta;
        this.copyNr = copyNr;
        // A step always belongs to a run; one started without a Trans gets its own.
        this.trans = trans != null ? trans : new Trans(transMeta);
        variables.initializeVariablesFrom(this.trans);
        this.log = KettleLogStore.getLogChannelInterfaceFactory().create(this);
    }

    @Override
    public boolean init(StepMetaInterface stepMetaInterface, StepDataInterface stepDataInterface) {
        return !isStopped();
    }

    @Override
    public void dispose(StepMetaInterface stepMetaInterface, StepDataInterface stepDataInterface) {
        inputRowSets.clear();
    }

    @Override
    public void addRowSetToInputRowSets(RowSet rowSet) {
        inputRowSets.add(rowSet);
    }

    @Override
    public void addRowSetToOutputRowSets(RowSet rowSet) {
        outputRowSets.add(rowSet);
    }

    /**
     * The next input row, waiting for one while an input row set is not done; null when all input
     * is read (or the step is stopped). The first row read sets getInputRowMeta.
     */
    public Object[] getRow() throws KettleException {
        while (!isStopped()) {
            boolean allDone = true;
            for (RowSet rowSet : inputRowSets) {
                boolean done = rowSet.isDone();
                Object[] row = rowSet.getRowWait(ROW_WAIT_MILLIS, TimeUnit.MILLISECONDS);
                if (row != null) {
                    if (inputRowMeta == null) {
                        inputRowMeta = rowSet.getRowMeta();
                    }
                    linesRead++;
                    return row;
                }
                allDone &= done;
            }
            if (allDone) {
                return null;
            }
        }
        return null;
    }

    public RowMetaInterface getInputRowMeta() {
        return inputRowMeta;
    }

    /**
     * Sends the row to every output row set.
     */
    public void putRow(RowMetaInterface rowMeta, Object[] row) throws KettleStepException {
        // Each output gets every row here; Kettle's BaseStep by default hands rows to the outputs
        // in turn unless the step copies.
        for (RowSet rowSet : outputRowSets) {
            rowSet.putRow(rowMeta, row);
        }
        linesWritten++;
    }

    /**
     * Takes a row the step could not handle: it is counted as rejected and logged.
     */
    public void putError(RowMetaInterface rowMeta, Object[] row, long nrErrors, String errorDescriptions,
            String fieldNames, String errorCodes) throws KettleStepException {
        // Only counted and logged here; Kettle's BaseStep sends the row, with error fields added,
        // down the step's error hop.
        linesRejected++;
        log.logBasic("Row rejected (" + errorCodes + ", " + nrErrors + " error(s)): " + rowMeta.getString(row));
    }

    /**
     * Tells the output row sets that no more rows will come.
     */
    public void setOutputDone() {
        for (RowSet rowSet : outputRowSets) {
            rowSet.setDone();
        }
    }

    /**
     * Stops this step and the whole run.
     */
    public void stopAll() {
        stopped = true;
        trans.stopAll();
    }

    public boolean isStopped() {
        return stopped || trans.isStopped();
    }

    public void setErrors(long errors) {
        this.errors = errors;
    }

    @Override
    public long getErrors() {
        return errors;
    }

    public void incrementLinesOutput() {
        linesOutput++;
    }

    @Override
    public long getLinesOutput() {
        return linesOutput;
    }

    @Override
    public long getLinesRejected() {
        return linesRejected;
    }

    public long getLinesRead() {
        return linesRead;
    }

    /**
     * True when progress should be logged after this many lines.
     */
    public boolean checkFeedback(long lines) {
        // The interval is fixed here; Kettle's BaseStep takes it from the transformation's
        // feedback size.
        return lines > 0 && lines % FEEDBACK_SIZE == 0;
    }

    public String getStepname() {
        return stepMeta.getName();
    }

    public StepMeta getStepMeta() {
        return stepMeta;
    }

    public Trans getTrans() {
        return trans;
    }

    public String getPartitionID() {
        return partitionID;
    }

    @Override
    public String getObjectName() {
        // Copies after the first get ".copyNr", e.g. "Out.2"; Kettle's BaseStep returns the plain
        // step name.
        return copyNr == 0 ? getStepname() : getStepname() + "." + copyNr;
    }

    public boolean isBasic() {
        return log.isBasic();
    }

    public boolean isDetailed() {
        return log.isDetailed();
    }

    public boolean isRowLevel() {
        return log.isRowLevel();
    }

    public void logBasic(String message) {
        log.logBasic(message);
    }

    public void logDetailed(String message) {
        log.logDetailed(message);
    }

    public void logRowlevel(String message) {
        log.logRowlevel(message);
    }

    public void logError(String message) {
        log.logError(message);
    }

    public void logError(String message, Throwable error) {
        log.logError(message, error);
    }

    @Override
    public String environmentSubstitute(String text) {
        return variables.environmentSubstitute(text);
    }

    @Override
    public void shareVariablesWith(VariableSpace space) {
        variables.shareVariablesWith(space);
    }

    @Override
    public void initializeVariablesFrom(VariableSpace parent) {
        variables.initializeVariablesFrom(parent);
    }

    @Override
    public void setVariable(String name, String value) {
        variables.setVariable(name, value);
    }

    @Override
    public String getVariable(String name) {
        return variables.getVariable(name);
    }
}
