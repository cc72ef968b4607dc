/* Stand-in for the Kettle class org.pentaho.di.trans.steps.tableoutput.TableOutputData: no member is called. */
package org.pentaho.di.trans.steps.tableoutput;

import org.pentaho.di.trans.step.BaseStepData;

/**
 * Runtime state of a table output step.
 */
public class TableOutputData extends BaseStepData {
}
