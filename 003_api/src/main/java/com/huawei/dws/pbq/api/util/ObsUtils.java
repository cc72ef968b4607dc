/*
 * Static helpers that read objects from OBS object storage with access-key credentials and turn
 * stored query output into StatementResult objects. Each public call builds its own ObsClient
 * inside try-with-resources, so no client is shared between calls and the caller has nothing to
 * close. getStatementResultFromObs drives the main path: for each ObsStatementResult it downloads
 * a schema file and a data file through getObjectContent, which leads into getContent, and then
 * merges the two parsed JSON documents. I/O failures are logged and rethrown as DwsApiException.
 */
package com.huawei.dws.pbq.api.util;

import com.huawei.dws.pbq.api.exception.DwsApiException;
import com.huawei.dws.pbq.api.model.ObsStatementResult;
import com.huawei.dws.pbq.api.model.StatementResult;
import com.huawei.dws.pbq.api.model.StatementResultSet;
import com.huawei.dws.pbq.api.model.obs.ObsInfo;
import com.huawei.dws.pbq.api.model.obs.ResultSet;
import com.taldenex.sdk.iam.v3.model.Credential;
import com.obs.services.ObsClient;
import com.obs.services.exception.ObsException;
import com.obs.services.model.GetObjectRequest;
import com.obs.services.model.ListObjectsRequest;
import com.obs.services.model.ObjectListing;
import com.obs.services.model.ObsObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObsUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(ObsUtils.class);

    private static final int BUFFER = 2048;

    /**
     * Lists objects whose keys start with searchPath. The "/" delimiter makes the listing stop at
     * the next slash after the prefix, so deeper keys come back grouped as common prefixes rather
     * than one by one, much like a single folder level.
     */
    public static ObjectListing listBucketObjects(String ak, String sk, String obsEndpoint, String bucketName, String searchPath) throws DwsApiException, ObsException {
        try (ObsClient obsClient = new ObsClient(ak, sk, obsEndpoint)) {
            ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
            listObjectsRequest.setBucketName(bucketName);
            listObjectsRequest.setPrefix(searchPath);
            listObjectsRequest.setDelimiter("/");
            return obsClient.listObjects(listObjectsRequest);
        } catch (IOException e) {
            // Wrapping keeps the checked IOException raised around the client out of callers'
            // handling; only the message is carried into the DwsApiException.
            LOGGER.error("list bucket object failed, {}", e.getMessage());
            throw new DwsApiException(e.getMessage());
        }
    }

    public static String getObjectContent(String ak, String sk, String securityToken, String obsEndpoint, String bucketName, String objectKey) throws DwsApiException, ObsException {
        // A null token means plain AK/SK credentials, so the call goes to the five-argument
        // overload; a non-null token builds a client for temporary credentials.
        if (securityToken == null) {
            return ObsUtils.getObjectContent(ak, sk, obsEndpoint, bucketName, objectKey);
        }
        try (ObsClient obsClient = new ObsClient(ak, sk, securityToken, obsEndpoint)) {
            return getContent(bucketName, objectKey, obsClient);
        } catch (IOException e) {
            LOGGER.error("get object failed, {}", e.getMessage());
            throw new DwsApiException(e.getMessage());
        }
    }

    public static String getObjectContent(String ak, String sk, String obsEndpoint, String bucketName, String objectKey) throws DwsApiException, ObsException {
        try (ObsClient obsClient = new ObsClient(ak, sk, obsEndpoint)) {
            return getContent(bucketName, objectKey, obsClient);
        } catch (IOException e) {
            LOGGER.error("get object failed, {}", e.getMessage());
            throw new DwsApiException(e.getMessage());
        }
    }

    /**
     * Loads the whole object into memory. The caller owns the client and closes it, while this
     * method closes the object's input stream.
     */
    private static String getContent(String bucketName, String objectKey, ObsClient obsClient) throws IOException {
        GetObjectRequest getObjectRequest = new GetObjectRequest();
        getObjectRequest.setBucketName(bucketName);
        getObjectRequest.setObjectKey(objectKey);
        ObsObject obsObject = obsClient.getObject(getObjectRequest);
        try (InputStream inputStream = obsObject.getObjectContent()) {
            try (ByteArrayOutputStream outStream = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[BUFFER];
                int len;
                // Each read returns at most 2048 bytes and returns -1 at end of stream. For
                // example, a 5000-byte object may arrive as 2048, 2048 and 904 bytes, and each
                // chunk is appended with its actual length so leftover buffer bytes are never
                // copied.
                while ((len = inputStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }
                // Decoding once, after all chunks are joined, keeps multi-byte UTF-8 characters
                // whole even when a chunk boundary splits one.
                return new String(outStream.toByteArray(), StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Produces one result per input entry, in input order; an empty list yields an empty list.
     * Each entry costs two downloads, each through its own client.
     */
    public static List<StatementResult> getStatementResultFromObs(List<ObsStatementResult> results, Credential credential) throws DwsApiException {
        List<StatementResult> statementResults = new ArrayList<>();
        for (ObsStatementResult result : results) {
            ObsInfo obsInfo = result.getResultSet();
            String objectContent = ObsUtils.getObjectContent(
                    credential.getAccess(),
                    credential.getSecret(),
                    credential.getSecuritytoken(),
                    obsInfo.getEndpoint(),
                    obsInfo.getBucketName(),
                    obsInfo.getObsFilePath()
            );
            // The schema file uses the same credentials, endpoint and bucket as the data file;
            // only the object key differs.
            String schemaContent = ObsUtils.getObjectContent(
                    credential.getAccess(),
                    credential.getSecret(),
                    credential.getSecuritytoken(),
                    obsInfo.getEndpoint(),
                    obsInfo.getBucketName(),
                    obsInfo.getObsSchemaPath()
            );
            ResultSet resultSet = new ResultSet();
            StatementResultSet statementResultSet = JsonConvertUtils.convertJson2Bean(schemaContent, StatementResultSet.class);
            StatementResultSet rows = JsonConvertUtils.convertJson2Bean(objectContent, StatementResultSet.class);
            // The parsed schema document is the base object and takes its row list from the data
            // document. If either parse gives null, no rows are copied and the schema result,
            // possibly null, is still stored.
            if (null != statementResultSet && null != rows) {
                statementResultSet.setRows(rows.getRows());
            }
            resultSet.setStatementResultSet(statementResultSet);
            // Combines the original entry with the rebuilt result set, so other fields of the
            // entry carry into the output.
            StatementResult statementResult = ConvertUtils.toStatementResult(result, resultSet);
            statementResults.add(statementResult);
        }
        return statementResults;
    }
}
