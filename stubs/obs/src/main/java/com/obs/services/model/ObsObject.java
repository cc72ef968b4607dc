/* Stand-in for the object store client class ObsObject: only the members this project calls. */
package com.obs.services.model;

import java.io.InputStream;

/**
 * An object: its key and, when it was downloaded, its content.
 */
public class ObsObject {
    private String objectKey;

    private InputStream objectContent;

    public String getObjectKey() {
        return objectKey;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }

    public InputStream getObjectContent() {
        return objectContent;
    }

    public void setObjectContent(InputStream objectContent) {
        this.objectContent = objectContent;
    }
}
