/* Stand-in for the Kettle class org.pentaho.di.core.SourceToTargetMapping: only the members this project calls. */
package org.pentaho.di.core;

/**
 * One source field mapped to one target field, both by position.
 */
public class SourceToTargetMapping {
    private final int sourcePosition;
    private final int targetPosition;

    public SourceToTargetMapping(int sourcePosition, int targetPosition) {
        this.sourcePosition = sourcePosition;
        this.targetPosition = targetPosition;
    }

    public int getSourcePosition() {
        return sourcePosition;
    }

    public int getTargetPosition() {
        return targetPosition;
    }
}
