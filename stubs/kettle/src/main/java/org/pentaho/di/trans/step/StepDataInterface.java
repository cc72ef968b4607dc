/* Stand-in for the Kettle interface org.pentaho.di.trans.step.StepDataInterface: a marker, no member is called. */
package org.pentaho.di.trans.step;

/**
 * Runtime state of one copy of a step.
 */
public interface StepDataInterface {
}
