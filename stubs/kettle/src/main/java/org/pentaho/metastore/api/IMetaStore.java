/* Stand-in for the Kettle interface org.pentaho.metastore.api.IMetaStore: passed through only, no member is called. */
package org.pentaho.metastore.api;

/**
 * Store of shared metadata objects.
 */
public interface IMetaStore {
}
