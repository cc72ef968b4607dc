/* Stand-in for the object store client class GetObjectRequest: only the members this project calls. */
package com.obs.services.model;

/**
 * Names one object: its bucket and key.
 */
public class GetObjectRequest {
    private String bucketName;

    private String objectKey;

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }
}
