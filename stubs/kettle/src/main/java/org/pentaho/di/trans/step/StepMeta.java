/* Stand-in for the Kettle class org.pentaho.di.trans.step.StepMeta: only the members this project calls. */
package org.pentaho.di.trans.step;

/**
 * A step placed in a transformation: its name and its settings.
 */
public class StepMeta {
    private final String name;
    private final StepMetaInterface stepMetaInterface;

    public StepMeta(String name, StepMetaInterface stepMetaInterface) {
        this.name = name;
        this.stepMetaInterface = stepMetaInterface;
    }

    public String getName() {
        return name;
    }

    public StepMetaInterface getStepMetaInterface() {
        return stepMetaInterface;
    }

    /**
     * Whether failed rows go to an error hop; the stand-in runs none.
     */
    public boolean isDoingErrorHandling() {
        // Always false in this stub; Kettle's answer follows the step's error settings.
        return false;
    }
}
