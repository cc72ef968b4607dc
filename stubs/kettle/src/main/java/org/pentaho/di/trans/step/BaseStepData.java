/* Stand-in for the Kettle class org.pentaho.di.trans.step.BaseStepData: no member is called. */
package org.pentaho.di.trans.step;

/**
 * Base of step data classes.
 */
public class BaseStepData implements StepDataInterface {
}
