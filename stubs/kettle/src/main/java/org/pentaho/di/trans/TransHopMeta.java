/* Stand-in for the Kettle class org.pentaho.di.trans.TransHopMeta: a hop from one step to the next. */
package org.pentaho.di.trans;

import org.pentaho.di.trans.step.StepMeta;

/**
 * Rows of fromStep flow to toStep.
 */
public class TransHopMeta {
    private final StepMeta fromStep;
    private final StepMeta toStep;

    public TransHopMeta(StepMeta fromStep, StepMeta toStep) {
        this.fromStep = fromStep;
        this.toStep = toStep;
    }

    public StepMeta getFromStep() {
        return fromStep;
    }

    public StepMeta getToStep() {
        return toStep;
    }
}
