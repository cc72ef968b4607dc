/*
 * A Kettle step that writes each incoming row to a DWS table through DwsDatabase. init checks the
 * step's meta and data types, requires a connection, and opens the client. On the first row,
 * processRow maps the configured stream fields to the target columns. Each row is then projected
 * onto those columns and inserted, and the unchanged input row is passed downstream. A failed
 * insert either stops the transformation or, when error handling is on, sends the row to the error
 * stream. dispose closes the client and signals the end of output.
 */
package com.huawei.dws.kettle.plugins.tableoutput;

import com.huawei.dws.kettle.plugins.Constants;
import com.huawei.dws.kettle.plugins.database.DwsDatabase;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.exception.KettleDatabaseException;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.util.Utils;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class DwsTableOutput extends BaseStep {

    /**
     * Init and log messages are looked up from DwsTableOutputMeta's package bundle, while field
     * errors use Constants.PKG.
     */
    private static final Class<?> PKG = DwsTableOutputMeta.class;

    public DwsTableOutput(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
            Trans trans) {
        super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }
    /**
     * Set at the start of each processRow; handleFirstRowData and writeToTable read them, so those
     * must run after that assignment.
     */
    private DwsTableOutputMeta meta;
    private DwsTableOutputData data;

    @Override
    public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
        if (!super.init(smi, sdi)) {
            return false;
        }
        // Rejects foreign meta or data types before any cast, so a misconfigured step fails init
        // instead of throwing ClassCastException.
        if (!(smi instanceof DwsTableOutputMeta && sdi instanceof DwsTableOutputData)) {
            log.logError("smi is type [" + smi.getClass() + "], sdi is type [" + sdi.getClass()
                    + "]. Unable to initialize step");
            return false;
        }
        DwsTableOutputMeta outputMeta = (DwsTableOutputMeta) smi;
        DwsTableOutputData outputData = (DwsTableOutputData) sdi;
        if (outputMeta.getDatabaseMeta() == null) {
            logError(BaseMessages.getString(PKG, "DwsTableOutput.Init.ConnectionMissing", getStepname()));
            return false;
        }
        try {
            // A connection failure counts as one error and stops the whole transformation, not
            // just this step.
            return connectToDatabase(outputMeta, outputData);
        } catch (KettleDatabaseException e) {
            logError(BaseMessages.getString(PKG, "DwsTableOutput.Log.ErrorOccurred", e.getMessage()));
            setErrors(1);
            stopAll();
            return false;
        }
    }

    public boolean connectToDatabase(DwsTableOutputMeta meta, DwsTableOutputData data) throws KettleDatabaseException {
        // Variables must be shared before connect, because building the client substitutes
        // variables in the URL and credentials.
        data.db = new DwsDatabase(this, meta);
        data.db.shareVariablesWith(this);
        // Connect to the database
        synchronized (getTrans()) {
            data.db.connect(getTrans().getTransactionId(), getPartitionID());
        }
        if (log.isDetailed()) {
            logDetailed(BaseMessages.getString(PKG, "TableInput.Log.ConnectedToDatabase"));
        }
        return true;
    }

    @Override
    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {
        if (!(smi instanceof DwsTableOutputMeta && sdi instanceof DwsTableOutputData)) {
            log.logError("smi is type [" + smi.getClass() + "], sdi is type [" + sdi.getClass()
                    + "]. Unable to initialize step");
            return false;
        }
        meta = (DwsTableOutputMeta) smi;
        data = (DwsTableOutputData) sdi;
        Object[] rowData = getRow(); // this also waits for a previous step to be finished.
        // A null row means the upstream steps are done; returning false ends the processing loop.
        if (rowData == null) {
            return false; // no more input to be expected...
        }
        if (first) {
            // Runs once, before the first write, and throws outside the try below, so a mapping
            // error ends processRow without the cleanup in the catch.
            handleFirstRowData();
        }
        try {
            Object[] outputRowData = writeToTable(getInputRowMeta(), rowData);
            // A null result means the row went to the error stream, so it is neither passed on nor
            // counted as output.
            if (outputRowData != null) {
                putRow(data.outputRowMeta, outputRowData); // in case we want it
                incrementLinesOutput();
            }
            if (checkFeedback(getLinesRead())) {
                if (log.isBasic()) {
                    logBasic("lines " + getLinesRead());
                }
            }
        } catch (KettleException e) {
            // Reached for a missing table name or for an insert error while error handling is off.
            logError("Because of an error, this step can't continue: ", e);
            setErrors(1);
            stopAll();
            setOutputDone(); // signal end to receiver(s)
            return false;
        }
        return true;
    }

    private void handleFirstRowData() throws KettleStepException {
        first = false;
        // Cloned, so getFields can adjust the copy without touching the input row's metadata.
        data.outputRowMeta = getInputRowMeta().clone();
        meta.getFields(data.outputRowMeta, getStepname(), null, null, this, repository, metaStore);
        // Cache the valueMetas of streamed in data
        data.insertRowMeta = new RowMeta();
        // Cache the position of the stream fields in the input row
        data.valueNrs = new int[meta.getFieldDatabase().length];
        // The stream field list must have an entry for each database field. For example, with
        // stream fields {"id","nm"}, database fields {"ID","NAME"} and input row [ts, id, nm],
        // valueNrs becomes {1, 2}.
        for (int i = 0; i < meta.getFieldDatabase().length; i++) {
            data.valueNrs[i] = getInputRowMeta().indexOfValue(meta.getFieldStream()[i]);
            if (data.valueNrs[i] < 0) {
                throw new KettleStepException(
                        BaseMessages.getString(Constants.PKG, "TableOutput.Exception.FieldRequired",
                                meta.getFieldStream()[i]));
            }
            ValueMetaInterface insValue = getInputRowMeta().searchValueMeta(meta.getFieldStream()[i]);
            if (insValue != null) {
                // Cloned before renaming, so the input row's metadata keeps the stream name while
                // insertRowMeta carries the column name.
                ValueMetaInterface insertValue = insValue.clone();
                insertValue.setName(meta.getFieldDatabase()[i]);
                data.insertRowMeta.addValueMeta(insertValue);
            } else {
                throw new KettleStepException(
                        BaseMessages.getString(Constants.PKG, "TableOutput.Exception.FailedToFindField",
                                meta.getFieldStream()[i]));
            }
        }
    }

    private Object[] writeToTable(RowMetaInterface rowMeta, Object[] rowData) throws KettleException {
        // Checks the raw table name before substitution, on every row.
        if (Utils.isEmpty(meta.getTableName())) {
            throw new KettleStepException("The table name is not defined (empty)");
        }
        Object[] outputRowData = rowData;
        boolean sendToErrorRow = false;
        Object[] insertRowData = new Object[data.valueNrs.length];
        // Projects the input row onto the target columns; with valueNrs {1, 2}, [ts, 7, "a"]
        // becomes [7, "a"].
        for (int idx = 0; idx < data.valueNrs.length; idx++) {
            insertRowData[idx] = rowData[data.valueNrs[idx]];
        }
        // Schema and table names are resolved on every row, so variables in them follow the step's
        // current variable values.
        String schemaName = environmentSubstitute(meta.getSchemaName());
        try {
            data.db.insertRow(schemaName, environmentSubstitute(meta.getTableName()), data.insertRowMeta, insertRowData);
            if (isRowLevel()) {
                logRowlevel("Written row: " + data.insertRowMeta.getString(insertRowData));
            }
        } catch (KettleDatabaseException dbe) {
            // A failed insert stops the step, unless error handling is configured: then the row
            // goes there with code TOP001.
            if (!getStepMeta().isDoingErrorHandling()) {
                throw dbe;
            }
            sendToErrorRow = true;
            logBasic("Couldn't insert row into table: " + rowMeta.getString(rowData) + Const.CR + dbe.getMessage());
        }
        if (sendToErrorRow) {
            // Reports one error with an empty description and no field list, using the original
            // full input row and its metadata.
            putError(rowMeta, rowData, 1L, "", null, "TOP001");
            outputRowData = null;
        }
        return outputRowData;
    }

    @Override
    public void dispose(StepMetaInterface smi, StepDataInterface sdi) {
        if (sdi instanceof DwsTableOutputData) {
            DwsTableOutputData outputData = (DwsTableOutputData) sdi;
            // db stays null when init failed before connecting, so there is nothing to close.
            if (outputData.db != null) {
                outputData.db.disconnect();
            }
        } else {
            log.logError("sdi is of type [" + sdi.getClass() + "]. Unable to disconnect from possible DB in use");
        }
        // Signals the end of output before the base class releases its resources, even when the
        // data type was wrong.
        setOutputDone();
        super.dispose(smi, sdi);
    }
}
