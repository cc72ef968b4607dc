/*
 * Per-copy step state: the DWS connection, and the column positions and metadata built from the
 * first row.
 */
package com.huawei.dws.kettle.plugins.tableoutput;

import com.huawei.dws.kettle.plugins.database.DwsDatabase;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;

public class DwsTableOutputData extends BaseStepData {
    public DwsDatabase db;
    /**
     * Input-row index for each target column, in database field order.
     */
    public int[] valueNrs;
    public RowMetaInterface outputRowMeta;
    public RowMetaInterface insertRowMeta;
}
