/* Stand-in for the object store client class ObjectListing: only the members this project calls. */
package com.obs.services.model;

import java.util.List;

/**
 * The answer to a listing: the objects found (keys only); keys past the delimiter are not among them.
 */
public class ObjectListing {
    private final List<ObsObject> objects;

    public ObjectListing(List<ObsObject> objects) {
        this.objects = objects;
    }

    public List<ObsObject> getObjects() {
        return objects;
    }
}
