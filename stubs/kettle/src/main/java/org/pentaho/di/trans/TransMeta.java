/* Stand-in for the Kettle class org.pentaho.di.trans.TransMeta: only the members this project calls. */
package org.pentaho.di.trans;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.variables.Variables;
import org.pentaho.di.trans.step.StepMeta;

/**
 * A transformation's design: its steps, the hops between them and its database connections.
 */
public class TransMeta implements VariableSpace {
    private final List<StepMeta> steps = new ArrayList<>();
    private final List<TransHopMeta> hops = new ArrayList<>();
    private final List<DatabaseMeta> databases = new ArrayList<>();
    private final Variables variables = new Variables();

    public void addStep(StepMeta stepMeta) {
        steps.add(stepMeta);
    }

    public void addTransHop(TransHopMeta hop) {
        hops.add(hop);
    }

    public void addDatabase(DatabaseMeta databaseMeta) {
        databases.add(databaseMeta);
    }

    public List<DatabaseMeta> getDatabases() {
        return databases;
    }

    /**
     * The step of that name (ignoring case), or null.
     */
    public StepMeta findStep(String name) {
        for (StepMeta stepMeta : steps) {
            if (stepMeta.getName().equalsIgnoreCase(name)) {
                return stepMeta;
            }
        }
        return null;
    }

    /**
     * The connection of that name (ignoring case), or null.
     */
    public DatabaseMeta findDatabase(String name) {
        return DatabaseMeta.findDatabase(databases, name);
    }

    /**
     * Fields arriving at the step: the output fields of every step with a hop into it, a name
     * taken once (from the first step that has it).
     */
    public RowMetaInterface getPrevStepFields(StepMeta stepMeta) throws KettleStepException {
        RowMetaInterface fields = new RowMeta();
        for (TransHopMeta hop : hops) {
            if (hop.getToStep() == stepMeta) {
                RowMetaInterface previous = getStepFields(hop.getFromStep());
                for (int i = 0; i < previous.size(); i++) {
                    ValueMetaInterface valueMeta = previous.getValueMeta(i);
                    if (fields.indexOfValue(valueMeta.getName()) < 0) {
                        fields.addValueMeta(valueMeta.clone());
                    }
                }
            }
        }
        return fields;
    }

    /**
     * Fields leaving the step: those arriving, as the step's getFields changes them.
     */
    private RowMetaInterface getStepFields(StepMeta stepMeta) throws KettleStepException {
        RowMetaInterface fields = getPrevStepFields(stepMeta);
        // Info fields, next step, repository and metastore go in as null here; Kettle's TransMeta
        // passes the real ones.
        stepMeta.getStepMetaInterface().getFields(fields, stepMeta.getName(), null, null, this, null, null);
        return fields;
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
