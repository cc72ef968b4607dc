/* Stand-in for the Kettle class org.pentaho.di.trans.step.BaseStepMeta: only the members this project relies on. */
package org.pentaho.di.trans.step;

import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.repository.Repository;
import org.pentaho.metastore.api.IMetaStore;

/**
 * Base of step settings classes.
 */
public abstract class BaseStepMeta implements StepMetaInterface {
    /**
     * By default a step sends on the fields it receives, unchanged.
     */
    @Override
    public void getFields(RowMetaInterface row, String origin, RowMetaInterface[] info, StepMeta nextStep,
            VariableSpace space, Repository repository, IMetaStore metaStore) throws KettleStepException {
        // the row stays as it is
    }
}
