/*
 * Carries the step's DwsDatabase alongside the inherited table-output step data.
 */
package com.huawei.dws.plugins.kettle.tableoutput;

import com.huawei.dws.plugins.kettle.database.DwsDatabase;

import org.pentaho.di.trans.steps.tableoutput.TableOutputData;

public class DwsTableOutputData extends TableOutputData {
    public DwsDatabase db;
}
