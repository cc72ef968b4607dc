/* Stand-in for the Kettle interface org.pentaho.di.repository.ObjectId: only the members this project relies on. */
package org.pentaho.di.repository;

/**
 * Id of an object stored in a repository.
 */
public interface ObjectId {
    String getId();
}
