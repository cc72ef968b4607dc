/* Stand-in for the Kettle interface org.pentaho.di.repository.Repository: only the step attribute members this project and the stand-in's TableOutputMeta call. */
package org.pentaho.di.repository;

import org.pentaho.di.core.exception.KettleException;

/**
 * Store of transformations; a step keeps its settings there as attributes, some numbered (nr from
 * 0) for list settings.
 */
public interface Repository {
    String getStepAttributeString(ObjectId stepId, String code) throws KettleException;

    String getStepAttributeString(ObjectId stepId, int nr, String code) throws KettleException;

    /**
     * How many numbered attributes of that code the step has.
     */
    int countNrStepAttributes(ObjectId stepId, String code) throws KettleException;

    void saveStepAttribute(ObjectId transId, ObjectId stepId, String code, String value) throws KettleException;

    void saveStepAttribute(ObjectId transId, ObjectId stepId, int nr, String code, String value)
            throws KettleException;
}
