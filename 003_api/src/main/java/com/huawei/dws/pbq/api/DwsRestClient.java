/*
 * Wraps the workspace statement REST API: it opens and closes sessions, submits statements
 * synchronously or asynchronously, pages through their results and cancels them. Every public call
 * goes through execute, which builds a request signed with the client's ak/sk (or unsigned without
 * them), and then through checkError, which turns any non-2xx reply into a DwsApiException, before
 * the JSON body is mapped to a response bean. Each group of overloads fills in null headers or the
 * READ_TIME_OUT default and delegates to its fullest form. Result pages after the first are
 * fetched as OBS locations and downloaded with a credential kept in a shared field, with a direct
 * fetch as the fallback when the OBS path fails.
 */
package com.huawei.dws.pbq.api;

import com.alibaba.fastjson.JSONObject;
import com.cloud.apigateway.sdk.utils.Request;
import com.cloud.sdk.http.HttpMethodName;
import com.huawei.dws.pbq.api.exception.DwsApiException;
import com.huawei.dws.pbq.api.model.ObsStatementResult;
import com.huawei.dws.pbq.api.model.StatementResult;
import com.huawei.dws.pbq.api.model.StatementStatus;
import com.huawei.dws.pbq.api.model.obs.ObsInfo;
import com.huawei.dws.pbq.api.request.CreateSessionRequest;
import com.huawei.dws.pbq.api.request.StatementQuery;
import com.huawei.dws.pbq.api.response.AsyncQueryResponse;
import com.huawei.dws.pbq.api.response.ObsStatementResponse;
import com.huawei.dws.pbq.api.response.RestResponse;
import com.huawei.dws.pbq.api.response.SessionResponse;
import com.huawei.dws.pbq.api.response.StatementResponse;
import com.huawei.dws.pbq.api.util.ConvertUtils;
import com.huawei.dws.pbq.api.util.IamUtils;
import com.huawei.dws.pbq.api.util.JsonConvertUtils;
import com.huawei.dws.pbq.api.util.ObsUtils;
import com.huawei.dws.pbq.api.util.RestClient;
import com.huawei.dws.pbq.api.util.SignerUtils;
import com.taldenex.sdk.core.region.Region;
import com.taldenex.sdk.iam.v3.model.Credential;
import com.obs.services.exception.ObsException;

import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The rest client is for interact with dws pbq api.<br>
 * Requests are signed by ak/sk when both access key and secret key are provided by the constructor,
 * optionally together with a security token for temporary ak/sk.<br>
 * Without ak/sk the requests are sent unsigned.<br>
 */
public class DwsRestClient {
	private static final Logger LOGGER = LoggerFactory.getLogger(DwsRestClient.class);

	/**
	 * Either a full base URL or a bare host; getEndpoint adds the scheme when it is missing.
	 */
	private final String endpoint;

	private final String accessKey;

	private final String secretKey;

	private final String securityToken;

	/**
	 * Header that carries the security token; it is added before signing, so the signed request
	 * includes it.
	 */
	private static final String X_SECURITY_TOKEN = "X-Security-Token";

	/**
	 * Timeout given to RestClient.execute by every overload that takes none; the value is passed
	 * through unchanged.
	 */
	private static final int READ_TIME_OUT = -1;

	/**
	 * Header looked up in the caller's headers; whether it is present decides if result downloads
	 * use the client's own ak/sk or temporary keys obtained from that token.
	 */
	private static final String X_AUTH_TOKEN = "X-Auth-Token";

	/**
	 * The ak/sk of this client's OBS downloads: its own keys, or temporary keys got by its token.
	 */
	private Credential credential;

	/**
	 * Initialize the client with ak and sk which is used to sign requests under the hood.
	 *
	 * @param endpoint
	 * @param accessKey
	 * @param secretKey
	 */
	public DwsRestClient(String endpoint, String accessKey, String secretKey) {
		this(endpoint, accessKey, secretKey, null);
	}

	/**
	 * Initialize the client with ak/sk and security token which is used to sign requests under the hood.
	 *
	 * @param endpoint
	 * @param accessKey
	 * @param secretKey
	 * @param securityToken
	 */
	public DwsRestClient(String endpoint, String accessKey, String secretKey, String securityToken) {
		this.endpoint = endpoint;
		this.accessKey = accessKey;
		this.secretKey = secretKey;
		this.securityToken = securityToken;
	}

	private String getEndpoint(){
		if (!endpoint.startsWith("https://") && !endpoint.startsWith("http://")) {
			return "https://" + endpoint;
		}

		return endpoint;
	}

	public String createSession(String workspaceId, CreateSessionRequest request) throws DwsApiException {
		return createSession(workspaceId, request, null, DwsRestClient.READ_TIME_OUT);
	}

	public String createSession(String workspaceId, CreateSessionRequest request, int timeout)
			throws DwsApiException {
		return createSession(workspaceId, request, null, timeout);
	}

	public String createSession(String workspaceId, CreateSessionRequest request, Map<String, String> headers)
			throws DwsApiException {
		return createSession(workspaceId, request, headers, DwsRestClient.READ_TIME_OUT);
	}

	/**
	 * Posts the request as JSON to /v1/workspaces/{workspaceId}/sessions and returns the session
	 * id from the reply. Returns null when the body maps to no bean, and throws DwsApiException
	 * for a non-2xx status or a transport failure.
	 */
	public String createSession(String workspaceId, CreateSessionRequest request, Map<String, String> headers,
			int timeout) throws DwsApiException {
		StringBuilder reqPath = new StringBuilder(this.getEndpoint());
		reqPath.append("/v1/workspaces/").append(workspaceId).append("/sessions");
		String body = JSONObject.toJSONString(request);
		RestResponse resp = execute(reqPath.toString(), body, HttpMethodName.POST, headers, timeout);
		// Runs before parsing so that an error body is never mapped as a session.
		checkError(resp);
		SessionResponse sessionResponse = JsonConvertUtils.convertJson2Bean(resp.getBody(), SessionResponse.class);
		if (sessionResponse == null) {
            return null;
        }
		return sessionResponse.getSessionId();
	}

	public void closeSession(String workspaceId, String sessionId) throws DwsApiException {
		closeSession(workspaceId, sessionId, null, DwsRestClient.READ_TIME_OUT);
	}

	public void closeSession(String workspaceId, String sessionId, int timeout) throws DwsApiException {
		closeSession(workspaceId, sessionId, null, timeout);
	}

	public void closeSession(String workspaceId, String sessionId, Map<String, String> headers)
			throws DwsApiException {
		closeSession(workspaceId, sessionId, headers, DwsRestClient.READ_TIME_OUT);
	}

	/**
	 * Sends DELETE with no body to the session's path; success is only the absence of an
	 * exception, since the reply body is never read.
	 */
	public void closeSession(String workspaceId, String sessionId, Map<String, String> headers, int timeout)
			throws DwsApiException {
		StringBuilder reqPath = new StringBuilder(getEndpoint());
		reqPath.append("/v1/workspaces/").append(workspaceId).append("/sessions/").append(sessionId);
		RestResponse resp = execute(reqPath.toString(), null, HttpMethodName.DELETE, headers, timeout);
		checkError(resp);
	}

	/**
	 * Returns silently for any status from 200 to 299. Otherwise it logs the body and throws: for
	 * a 404 whose body is {"error_code":"E1","error_msg":"m"}, the exception carries 404, "E1" and
	 * "m". A body that is not JSON, or that parses to null, gives the status, a null code and the
	 * raw body as the message.
	 */
	private static void checkError(RestResponse response) throws DwsApiException {
		int statusCode = response.getHttpStatusCode();
		if (statusCode >= 200 && statusCode < 300) {
            return;
        }
		String body = response.getBody();
		LOGGER.error("request failed body {} ", body);
		JSONObject jsonObject = null;
		try {
			jsonObject = JSONObject.parseObject(body);
		} catch (Exception e) {
			throw new DwsApiException(statusCode, null, body);
		}
		if (jsonObject == null) {
			throw new DwsApiException(statusCode, null, body);
		}
		// Missing keys yield a null code or message rather than a parse failure.
		String errorCode = jsonObject.getString("error_code");
		String errorMsg = jsonObject.getString("error_msg");
		throw new DwsApiException(statusCode, errorCode, errorMsg);
	}

	public StatementResponse syncQuery(String workspaceId, StatementQuery query) throws DwsApiException {
		return syncQuery(workspaceId, query, null, DwsRestClient.READ_TIME_OUT);
	}

	public StatementResponse syncQuery(String workspaceId, StatementQuery query, int timeout)
			throws DwsApiException {
		return syncQuery(workspaceId, query, null, timeout);
	}

	public StatementResponse syncQuery(String workspaceId, StatementQuery query, Map<String, String> headers)
			throws DwsApiException {
		return syncQuery(workspaceId, query, headers, DwsRestClient.READ_TIME_OUT);
	}

	/**
	 * Sets isSync to true on the caller's own query object before serializing it, so a query
	 * reused for asyncQuery is overwritten again there; the reply is mapped straight to a
	 * StatementResponse.
	 */
	public StatementResponse syncQuery(String workspaceId, StatementQuery query, Map<String, String> headers,
			int timeout) throws DwsApiException {
		StringBuilder reqPath = new StringBuilder(this.getEndpoint());
		reqPath.append("/v1/workspaces/").append(workspaceId).append("/sessions/statements");
		query.setIsSync(true);
		String body = JSONObject.toJSONString(query);
		RestResponse resp = execute(reqPath.toString(), body, HttpMethodName.POST, headers, timeout);
		checkError(resp);
		return JsonConvertUtils.convertJson2Bean(resp.getBody(), StatementResponse.class);
	}

	public AsyncQueryResponse asyncQuery(String workspaceId, StatementQuery query) throws DwsApiException {
		return asyncQuery(workspaceId, query, null, DwsRestClient.READ_TIME_OUT);
	}

	public AsyncQueryResponse asyncQuery(String workspaceId, StatementQuery query, int timeout)
			throws DwsApiException {
		return asyncQuery(workspaceId, query, null, timeout);
	}

	public AsyncQueryResponse asyncQuery(String workspaceId, StatementQuery query, Map<String, String> headers)
			throws DwsApiException {
		return asyncQuery(workspaceId, query, headers, DwsRestClient.READ_TIME_OUT);
	}

	/**
	 * Posts to the same path as syncQuery, but with isSync set to false on the caller's query, and
	 * maps the reply to AsyncQueryResponse.
	 */
	public AsyncQueryResponse asyncQuery(String workspaceId, StatementQuery query, Map<String, String> headers,
			int timeout) throws DwsApiException {
		StringBuilder reqPath = new StringBuilder(this.getEndpoint());
		reqPath.append("/v1/workspaces/").append(workspaceId).append("/sessions/statements");
		query.setIsSync(false);
		String body = JSONObject.toJSONString(query);
		RestResponse resp = execute(reqPath.toString(), body, HttpMethodName.POST, headers, timeout);
		checkError(resp);
		return JsonConvertUtils.convertJson2Bean(resp.getBody(), AsyncQueryResponse.class);
	}

	/**
	 * Builds the signed or unsigned request and sends it. A DwsApiException, such as a signing
	 * failure, is rethrown unchanged; any other exception is logged and wrapped, so callers only
	 * ever see DwsApiException. The response is returned whatever its status, leaving checkError
	 * to judge it.
	 */
	private RestResponse execute(
			String reqPath, String body, HttpMethodName methodName, Map<String, String> headers, int timeout)
			throws DwsApiException {
		HttpRequestBase request = null;
		try {
			request = getHttpRequestBase(methodName, reqPath, body);
			return RestClient.execute(request, headers, timeout);
		} catch (DwsApiException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("request failed. {}", e.getMessage(), e);
			throw new DwsApiException(e.getMessage(), e);
		}
	}

	public StatementResponse getStatementResult(String workspaceId, String sessionId, String statementId, int pageNum)
			throws DwsApiException {
		return getStatementResult(workspaceId, sessionId, statementId, pageNum, null, DwsRestClient.READ_TIME_OUT);
	}

	public StatementResponse getStatementResult(String workspaceId, String sessionId, String statementId, int pageNum,
			int timeout) throws DwsApiException {
		return getStatementResult(workspaceId, sessionId, statementId, pageNum, null, timeout);
	}

	public StatementResponse getStatementResult(String workspaceId, String sessionId, String statementId, int pageNum,
			Map<String, String> headers) throws DwsApiException {
		return getStatementResult(workspaceId, sessionId, statementId, pageNum, headers, DwsRestClient.READ_TIME_OUT);
	}

	public StatementResponse getStatementResult(String workspaceId, String sessionId, String statementId, int pageNum,
			Map<String, String> headers, int timeout) throws DwsApiException {
		// Passes a null region, which matters only when temporary keys must be fetched.
		return getStatementResult(workspaceId, sessionId, statementId, pageNum, headers, timeout, null);
	}

	public StatementResponse getStatementResult(String workspaceId, String sessionId, String statementId, int pageNum,
			Map<String, String> headers, Region region) throws DwsApiException {
		return getStatementResult(workspaceId, sessionId, statementId, pageNum, headers, DwsRestClient.READ_TIME_OUT, region);
	}

	/**
	 * Fetches one page with is_enable_obs_path=false, so the result rows arrive in the response
	 * body itself; it serves page 1 and is the fallback when the OBS download fails.
	 */
	public StatementResponse getStatementResultDirect(String workspaceId, String sessionId, String statementId,
													 int pageNum, Map<String, String> headers, int timeout) throws DwsApiException {
		StringBuilder reqPath = new StringBuilder(this.getEndpoint());
		reqPath.append("/v1/workspaces/").append(workspaceId).append("/sessions/").append(sessionId)
				.append("/statements/").append(statementId).append("?page_num=").append(pageNum)
				.append("&is_enable_obs_path=").append("false");
		RestResponse resp = execute(reqPath.toString(), null, HttpMethodName.GET, headers, timeout);
		checkError(resp);
		return JsonConvertUtils.convertJson2Bean(resp.getBody(), StatementResponse.class);
	}

	/**
	 * Page 1 is always read directly. For a later page, say 3, the server is asked for OBS
	 * locations instead; if the statement's status is not SUCCESSFUL, the same body is reparsed as
	 * a plain StatementResponse and returned without any download.
	 */
	public StatementResponse getStatementResult(String workspaceId, String sessionId, String statementId, int pageNum,
			Map<String, String> headers, int timeout, Region region) throws DwsApiException {
		if (pageNum == 1) {
            return getStatementResultDirect(workspaceId, sessionId, statementId, pageNum, headers, timeout);
        }
		StringBuilder reqPath = new StringBuilder(this.getEndpoint());
		reqPath.append("/v1/workspaces/").append(workspaceId).append("/sessions/")
			.append(sessionId).append("/statements/").append(statementId).append("?page_num=").append(pageNum)
			.append("&is_enable_obs_path=").append("true");
		RestResponse resp = execute(reqPath.toString(), null, HttpMethodName.GET, headers, timeout);
		checkError(resp);
		ObsStatementResponse statementResponse = JsonConvertUtils.convertJson2Bean(resp.getBody(), ObsStatementResponse.class);
		if (StatementStatus.fromValue(statementResponse.getStatus()) != StatementStatus.SUCCESSFUL) {
			return JsonConvertUtils.convertJson2Bean(resp.getBody(), StatementResponse.class);
		}
		// Without an X-Auth-Token header, the credential field is rebuilt from the client's own
		// ak/sk on every call, replacing whatever an earlier call stored.
		if (headers == null || headers.get(X_AUTH_TOKEN) == null) {
			// using permanent ak sk
			credential = new Credential();
			credential.setAccess(accessKey);
			credential.setSecret(secretKey);
			credential.setSecuritytoken(securityToken);
		}
		// use temporary ak sk
		if (credential == null || IamUtils.isCredentialExpired(credential)) {
			// Reached when the field is null or expired: the temporary keys obtained from the
			// header's token are stored in the field and reused by later calls until IamUtils
			// reports them expired. Failures here are not caught by the fallback below.
			credential = IamUtils.getTemporaryAccessKeyByToken(headers.get(X_AUTH_TOKEN), region);
		}
		try {
			// checkObs runs first, so a missing or invalid location raises DwsApiException before
			// any download starts; either that or an ObsException from the download sends the call
			// to a direct fetch of the same page.
			checkObs(statementResponse);
			List<StatementResult> statementResults = ObsUtils.getStatementResultFromObs(statementResponse.getResults(), credential);
			// Builds the returned StatementResponse from the OBS response and the downloaded
			// results.
			return ConvertUtils.toStatementResponse(statementResponse, statementResults);
		} catch (ObsException | DwsApiException e) {
			LOGGER.info("get result from obs failed:{}, try get result directly", e.getMessage());
			return getStatementResultDirect(workspaceId, sessionId, statementId, pageNum, headers, timeout);
		}
	}

	public void cancelExecute(String workspaceId, String sessionId, String statementId) throws DwsApiException {
		cancelExecute(workspaceId, sessionId, statementId, null, DwsRestClient.READ_TIME_OUT);
	}

	public void cancelExecute(String workspaceId, String sessionId, String statementId, Map<String, String> headers) throws DwsApiException {
		cancelExecute(workspaceId, sessionId, statementId, headers, DwsRestClient.READ_TIME_OUT);
	}

	public void cancelExecute(String workspaceId, String sessionId, String statementId, int timeout) throws DwsApiException {
		cancelExecute(workspaceId, sessionId, statementId, null, timeout);
	}

	/**
	 * POSTs to the statement's /cancel path. Every failure, including a DwsApiException from
	 * checkError, is logged and rewrapped as "cancel execute failed.", so the server's error code
	 * survives only in the cause.
	 */
	public void cancelExecute(String workspaceId, String sessionId, String statementId,
			Map<String, String> headers, int timeout) throws DwsApiException {
		StringBuilder reqPath = new StringBuilder(this.getEndpoint());
		reqPath.append("/v1/workspaces/").append(workspaceId).append("/sessions/")
			.append(sessionId).append("/statements/").append(statementId).append("/cancel");
		try {
			RestResponse resp = execute(reqPath.toString(), null, HttpMethodName.POST, headers, timeout);
			checkError(resp);
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			throw new DwsApiException("cancel execute failed.", e);
		}
	}

	/**
	 * Signs only when both accessKey and secretKey are non-null; supplying one without the other
	 * sends the request unsigned. The security token header and Content-Type are set before sign
	 * is called, a null body is signed as an empty string, and any failure while signing becomes a
	 * DwsApiException.
	 */
	private HttpRequestBase getHttpRequestBase(HttpMethodName methodName, String reqPath, String body)
			throws DwsApiException {
		if (accessKey != null && secretKey != null) {
			Request httpClientRequest = new Request();
            httpClientRequest.setKey(accessKey);
            httpClientRequest.setSecret(secretKey);
            if (securityToken != null) {
                httpClientRequest.addHeader(X_SECURITY_TOKEN, securityToken);
            }
            httpClientRequest.setMethod(methodName.name());
			try {
                httpClientRequest.setUrl(reqPath);
                httpClientRequest.addHeader("Content-Type", "application/json");
				httpClientRequest.setBody(body == null ? "" : body);
				return new SignerUtils().sign(httpClientRequest);
			} catch (Exception e) {
				throw new DwsApiException("request sign failed.", e);
			}
		} else {
			// without ak/sk the request is not signed
			HttpRequestBase request = SignerUtils.createRequest(reqPath, null, body, methodName);
			request.addHeader("Content-Type", "application/json");
			return request;
		}
	}

    /**
     * Throws on the first result whose resultSet is null or reports itself invalid; an empty
     * result list passes.
     */
    private void checkObs(ObsStatementResponse response) throws DwsApiException {
        for (ObsStatementResult result : response.getResults()) {
            ObsInfo obsInfo = result.getResultSet();
            if (obsInfo == null) {
                throw new DwsApiException("obs info is null");
            }
            if (!obsInfo.isValid()) {
                throw new DwsApiException("obs info is not valid");
            }
        }
    }

}
