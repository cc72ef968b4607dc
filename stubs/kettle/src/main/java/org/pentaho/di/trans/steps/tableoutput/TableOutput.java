/* Stand-in for the Kettle class org.pentaho.di.trans.steps.tableoutput.TableOutput: this project only names the class, to read the table output step's messages beside it. */
package org.pentaho.di.trans.steps.tableoutput;

/**
 * Kettle's own table output step. The stand-in keeps only its place: its package holds the
 * messages (TableOutput.*, TableOutputDialog.*) that other table output steps borrow.
 */
public final class TableOutput {
    private TableOutput() {
    }
}
