/* Stand-in for the object store client class ListObjectsRequest: only the members this project calls. */
package com.obs.services.model;

/**
 * Lists the keys of a bucket under a prefix; with a delimiter, deeper keys fold into common prefixes.
 */
public class ListObjectsRequest {
    private String bucketName;

    private String prefix;

    private String delimiter;

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }
}
