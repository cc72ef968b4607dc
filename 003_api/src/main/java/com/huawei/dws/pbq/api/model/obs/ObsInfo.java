/*
 * Holds an OBS location read from JSON under snake_case names: endpoint, bucket, file path and
 * schema path.
 */
package com.huawei.dws.pbq.api.model.obs;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class ObsInfo
{
    private static final String HTTPS_PREFIX = "https://";
    @JsonProperty("obs_endpoint")
    private String endpoint;
    @JsonProperty("obs_bucket_name")
    private String bucketName;
    @JsonProperty("obs_file_path")
    private String obsFilePath;


    @JsonProperty("obs_schema_path")
    private String obsSchemaPath;

    // Adds the https scheme to the stored endpoint when no scheme is given
    public String getEndpoint()
    {
        if (endpoint != null && !endpoint.startsWith(HTTPS_PREFIX) && !endpoint.startsWith("http://")) {
            endpoint = HTTPS_PREFIX + endpoint;
        }
        return endpoint;
    }

    /**
     * Checks the raw fields; the schema path is not required.
     */
    public boolean isValid()
    {
        return endpoint != null && !endpoint.isEmpty()
                && bucketName != null && !bucketName.isEmpty()
                && obsFilePath != null && !obsFilePath.isEmpty();
    }
}
