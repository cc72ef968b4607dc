/* Stand-in for the Kettle class org.pentaho.di.trans.Trans: only the members this project calls. */
package org.pentaho.di.trans;

import java.util.UUID;

import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.variables.Variables;

/**
 * One run of a transformation. Its variables fall back to the TransMeta's.
 */
public class Trans implements VariableSpace {
    private final TransMeta transMeta;
    private final String transactionId = UUID.randomUUID().toString();
    private final Variables variables = new Variables();
    private volatile boolean stopped;

    public Trans(TransMeta transMeta) {
        this.transMeta = transMeta;
        variables.initializeVariablesFrom(transMeta);
    }

    public TransMeta getTransMeta() {
        return transMeta;
    }

    /**
     * Id shared by the steps of this run, e.g. to group their database connections.
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Only sets the flag here; Kettle's Trans.stopAll also stops each step it runs.
     */
    public void stopAll() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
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
