/*
 * Integration tests that start a QueryService on a free port once for the class, and build one
 * shared client from the service's default keys. Each test opens its own session and closes it in
 * finally, so a failing assertion does not leave sessions behind for later tests. Async results
 * are checked through page numbers and the service's object read counter: page 1 comes back
 * inline, and the tests assert that fetching a later page adds object store reads. Further cases
 * start a second service with changed settings, one with other keys and one with an unreachable
 * object store, and stop it in finally.
 */
package com.huawei.dws.pbq.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.dws.pbq.api.exception.DwsApiException;
import com.huawei.dws.pbq.api.model.StatementResultSet;
import com.huawei.dws.pbq.api.model.StatementStatus;
import com.huawei.dws.pbq.api.request.CreateSessionRequest;
import com.huawei.dws.pbq.api.request.StatementQuery;
import com.huawei.dws.pbq.api.response.StatementResponse;
import com.huawei.dws.pbq.api.util.IamUtils;
import com.huawei.dws.pbq.api.util.ObsUtils;
import com.obs.services.model.ObsObject;
import com.taldenex.sdk.core.region.Region;
import com.taldenex.sdk.iam.v3.model.Credential;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.queryservice.QueryService;

/**
 * Runs the client against the stand-in query service, started here on a free port; the service runs
 * the statements on the local PostgreSQL (settings queryservice.jdbc.url, .user, .password).
 */
class DwsRestClientTest {
    /**
     * Also the first segment of the object keys checked in the paging test
     * (workspace/session/statement/0/).
     */
    private static final String WORKSPACE = "test";

    /**
     * The service's default keys, so signatures made by the shared client match what the service
     * expects.
     */
    private static final String AK = QueryService.DEFAULT_ACCESS_KEY;

    private static final String SK = QueryService.DEFAULT_SECRET_KEY;

    /**
     * Token that the service exchanges for temporary keys and accepts in the X-Auth-Token header.
     */
    private static final String TOKEN = QueryService.DEFAULT_TOKEN;

    /**
     * Bucket where the paging test lists the result objects the service wrote.
     */
    private static final String BUCKET = "dws-query-results";

    private static QueryService service;

    private static DwsRestClient client;

    @BeforeAll
    static void startService() throws IOException {
        // settings() sets port 0 so the service binds a free port; the client is built after
        // start, from getEndpoint.
        service = new QueryService(settings());
        service.start();
        client = new DwsRestClient(service.getEndpoint(), AK, SK);
    }

    @AfterAll
    static void stopService() {
        service.stop();
    }

    @Test
    void sessionOpensAndCloses() throws Exception {
        String sessionId = client.createSession(WORKSPACE, new CreateSessionRequest());
        assertNotNull(sessionId);
        assertEquals(StatementStatus.SUCCESSFUL,
                StatementStatus.fromValue(client.syncQuery(WORKSPACE, query(sessionId, "SELECT 1")).getStatus()));
        client.closeSession(WORKSPACE, sessionId);
        // A closed session id is rejected with 404, the same code as an id that never existed.
        DwsApiException closed = assertThrows(DwsApiException.class,
                () -> client.syncQuery(WORKSPACE, query(sessionId, "SELECT 1")));
        assertEquals(404, closed.getHttpCode());
    }

    @Test
    void syncQueryAnswersRowsOfPostgres() throws Exception {
        String sessionId = client.createSession(WORKSPACE, new CreateSessionRequest());
        try {
            // The later statements can see this temporary table only because they run in the same
            // session.
            client.syncQuery(WORKSPACE, query(sessionId, "CREATE TEMP TABLE fruit (id int, name text)"));
            // Three binding lists run the insert three times, one row each; the null value becomes
            // a SQL NULL and comes back as null.
            client.syncQuery(WORKSPACE, query(sessionId, "INSERT INTO fruit VALUES (?, ?)",
                    Arrays.asList("1", "apple"), Arrays.asList("2", "pear"), Arrays.asList("3", null)));
            StatementResponse response = client.syncQuery(WORKSPACE,
                    query(sessionId, "SELECT id, name FROM fruit ORDER BY id"));
            assertEquals(StatementStatus.SUCCESSFUL, StatementStatus.fromValue(response.getStatus()));
            StatementResultSet resultSet = response.getResults().get(0).getResultSet();
            assertEquals(Arrays.asList(Arrays.asList("1", "apple"), Arrays.asList("2", "pear"),
                    Arrays.asList("3", null)), resultSet.getRows());
            assertEquals("name", resultSet.getColumns().get(1).getName());
            assertEquals(25, resultSet.getColumns().get(1).getType()); // text
            // Column ids count from 1, so name, the second column, has id 2.
            assertEquals(2, resultSet.getColumns().get(1).getColumnId());
        } finally {
            client.closeSession(WORKSPACE, sessionId);
        }
    }

    @Test
    void asyncQueryPagesInlineAndThroughObjectStore() throws Exception {
        String sessionId = client.createSession(WORKSPACE, new CreateSessionRequest());
        try {
            // text beyond ASCII, read back alike inline and from the object store
            StatementQuery query = query(sessionId, "SELECT n || 'é' AS n FROM generate_series(1, ?) AS n",
                    Collections.singletonList("5"));
            // 5 rows at 2 per page gives 3 pages, checked below as the page count.
            query.setLimit(2);
            String statementId = client.asyncQuery(WORKSPACE, query).getStatementId();
            StatementResponse page1 = waitUntilDone(client, sessionId, statementId, null);
            assertEquals(Arrays.asList(row("1é"), row("2é")), page1.getResults().get(0).getResultSet().getRows());
            assertEquals(3, page1.getResults().get(0).getPageCount());

            // Snapshot of the read counter, so the check below counts only the reads caused by the
            // page 2 request.
            long reads = service.getObjectReads();
            StatementResponse page2 = client.getStatementResult(WORKSPACE, sessionId, statementId, 2);
            assertEquals(Arrays.asList(row("3é"), row("4é")), page2.getResults().get(0).getResultSet().getRows());
            assertEquals("n", page2.getResults().get(0).getResultSet().getColumns().get(0).getName());
            assertEquals(reads + 2, service.getObjectReads()); // rows and columns came from the object store

            // The listing must hold exactly columns.json and page-2.json, so page 1, served
            // inline, has no object in the store.
            List<String> keys = new ArrayList<>();
            for (ObsObject object : ObsUtils.listBucketObjects(AK, SK, service.getEndpoint(), BUCKET,
                    WORKSPACE + "/" + sessionId + "/" + statementId + "/0/").getObjects()) {
                keys.add(object.getObjectKey());
            }
            String prefix = WORKSPACE + "/" + sessionId + "/" + statementId + "/0/";
            assertEquals(Arrays.asList(prefix + "columns.json", prefix + "page-2.json"), keys);
        } finally {
            client.closeSession(WORKSPACE, sessionId);
        }
    }

    @Test
    void cancelStopsARunningStatement() throws Exception {
        String sessionId = client.createSession(WORKSPACE, new CreateSessionRequest());
        try {
            // Taken before the statement starts, so the elapsed-time check covers starting,
            // cancelling and polling; under 30 s is far below the 60 s sleep.
            long start = System.currentTimeMillis();
            String statementId = client.asyncQuery(WORKSPACE,
                    query(sessionId, "SELECT pg_sleep(?)", Collections.singletonList("60"))).getStatementId();
            client.cancelExecute(WORKSPACE, sessionId, statementId);
            StatementResponse response = waitUntilDone(client, sessionId, statementId, null);
            assertEquals(StatementStatus.FAIL, StatementStatus.fromValue(response.getStatus()));
            assertEquals("57014", response.getResults().get(0).getErr_code()); // query_canceled
            assertTrue(System.currentTimeMillis() - start < 30_000);
        } finally {
            client.closeSession(WORKSPACE, sessionId);
        }
    }

    @Test
    void tokenGivesTemporaryKeys() throws Exception {
        // A region on the service's own endpoint makes IamUtils request the temporary keys from
        // this service.
        Region region = new Region("local", service.getEndpoint());
        Credential temporary = IamUtils.getTemporaryAccessKeyByToken(TOKEN, region);
        assertNotNull(temporary.getSecuritytoken());
        assertFalse(IamUtils.isCredentialExpired(temporary));

        // the temporary keys sign requests, together with their security token
        DwsRestClient temporaryClient = new DwsRestClient(service.getEndpoint(), temporary.getAccess(),
                temporary.getSecret(), temporary.getSecuritytoken());
        String temporarySession = temporaryClient.createSession(WORKSPACE, new CreateSessionRequest());
        temporaryClient.closeSession(WORKSPACE, temporarySession);

        // a client without keys sends the token; for the object store it fetches temporary keys by that token, also
        // after a client of other keys read from another service's object store
        assertEquals(Collections.singletonList(row("2")), readPage2(client, service, null, null));
        // A second service whose keys differ from AK and SK, so the token client below cannot rely
        // on the default keys.
        Properties settings = settings();
        settings.setProperty("queryservice.access.key", "other-ak");
        settings.setProperty("queryservice.secret.key", "other-sk");
        QueryService other = new QueryService(settings);
        other.start();
        try {
            DwsRestClient tokenClient = new DwsRestClient(other.getEndpoint(), null, null);
            assertEquals(Collections.singletonList(row("2")), readPage2(tokenClient, other,
                    Collections.singletonMap("X-Auth-Token", TOKEN), new Region("local", other.getEndpoint())));
        } finally {
            other.stop();
        }
    }

    /**
     * Page 2 of a two-row result of pages of one row, which must come from the service's object store.
     */
    private static List<List<String>> readPage2(DwsRestClient dwsRestClient, QueryService queryService,
            Map<String, String> headers, Region region) throws Exception {
        String sessionId = dwsRestClient.createSession(WORKSPACE, new CreateSessionRequest(), headers);
        try {
            StatementQuery query = query(sessionId, "SELECT n FROM generate_series(1, ?) AS n",
                    Collections.singletonList("3"));
            query.setLimit(1);
            String statementId = dwsRestClient.asyncQuery(WORKSPACE, query, headers).getStatementId();
            waitUntilDone(dwsRestClient, sessionId, statementId, headers);
            long reads = queryService.getObjectReads();
            StatementResponse page2 = dwsRestClient.getStatementResult(WORKSPACE, sessionId, statementId, 2,
                    headers, region);
            // Two object reads, as in the paging test, show that page 2 came from the object store
            // rather than inline.
            assertEquals(reads + 2, queryService.getObjectReads());
            return page2.getResults().get(0).getResultSet().getRows();
        } finally {
            dwsRestClient.closeSession(WORKSPACE, sessionId, headers);
        }
    }

    @Test
    void errorBodyGivesCodeAndMessage() throws Exception {
        // A wrong secret gives a signature that does not match: the service answers 401 with code
        // QS.0401.
        DwsRestClient wrongSecret = new DwsRestClient(service.getEndpoint(), AK, "not-the-secret");
        DwsApiException refused = assertThrows(DwsApiException.class,
                () -> wrongSecret.createSession(WORKSPACE, new CreateSessionRequest()));
        assertEquals(401, refused.getHttpCode());
        assertEquals("QS.0401", refused.getErrorCode());
        assertEquals("signature does not match", refused.getMessage());

        DwsApiException unknown = assertThrows(DwsApiException.class,
                () -> client.syncQuery(WORKSPACE, query("no-such-session", "SELECT 1")));
        assertEquals(404, unknown.getHttpCode());
        assertEquals("QS.0404", unknown.getErrorCode());

        String sessionId = client.createSession(WORKSPACE, new CreateSessionRequest());
        try {
            // A SQL error comes back as HTTP 400, with the SQLSTATE as the error code and the
            // table name in the message.
            DwsApiException failing = assertThrows(DwsApiException.class,
                    () -> client.syncQuery(WORKSPACE, query(sessionId, "SELECT * FROM no_such_table")));
            assertEquals(400, failing.getHttpCode());
            assertEquals("42P01", failing.getErrorCode()); // undefined_table
            assertTrue(failing.getMessage().contains("no_such_table"));
        } finally {
            client.closeSession(WORKSPACE, sessionId);
        }
    }

    @Test
    void emptyErrorBodyGivesDwsApiException() {
        // The extra path segment makes every call miss the API, so the service answers 404 with no
        // error body and getErrorCode is null.
        DwsRestClient lost = new DwsRestClient(service.getEndpoint() + "/no-such-api", AK, SK);
        DwsApiException e = assertThrows(DwsApiException.class,
                () -> lost.createSession(WORKSPACE, new CreateSessionRequest()));
        assertEquals(404, e.getHttpCode());
        assertNull(e.getErrorCode());
    }

    @Test
    void objectStoreFailureFallsBackToInlinePage() throws Exception {
        Properties settings = settings();
        // ServerSocket(0) takes a free port and try-with-resources closes it again, so connections
        // to the object store endpoint are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            // a port nothing listens on once the socket is closed
            settings.setProperty("queryservice.obs.endpoint", "http://127.0.0.1:" + socket.getLocalPort());
        }
        QueryService unreachableStore = new QueryService(settings);
        unreachableStore.start();
        try {
            DwsRestClient fallbackClient = new DwsRestClient(unreachableStore.getEndpoint(), AK, SK);
            String sessionId = fallbackClient.createSession(WORKSPACE, new CreateSessionRequest());
            StatementQuery query = query(sessionId, "SELECT n FROM generate_series(1, ?) AS n",
                    Collections.singletonList("5"));
            query.setLimit(2);
            String statementId = fallbackClient.asyncQuery(WORKSPACE, query).getStatementId();
            // The same 5-row, 2-per-page query as the paging test, so page 2 must hold rows 3 and
            // 4.
            waitUntilDone(fallbackClient, sessionId, statementId, null);
            StatementResponse page2 = fallbackClient.getStatementResult(WORKSPACE, sessionId, statementId, 2);
            assertEquals(Arrays.asList(row("3"), row("4")), page2.getResults().get(0).getResultSet().getRows());
            // Zero object reads together with correct rows show that page 2 was served inline once
            // the object store could not be reached.
            assertEquals(0, unreachableStore.getObjectReads());
            fallbackClient.closeSession(WORKSPACE, sessionId);
        } finally {
            unreachableStore.stop();
        }
    }

    /**
     * The service's settings from the system properties, on a free port.
     */
    private static Properties settings() {
        // Copies every system property, so the JDBC settings reach the service; only the port is
        // overridden, to 0.
        Properties settings = new Properties();
        settings.putAll(System.getProperties());
        settings.setProperty("queryservice.port", "0");
        return settings;
    }

    /**
     * SafeVarargs allows the generic varargs without warnings. With no bindings setBindings is
     * never called, so the field keeps its default rather than becoming an empty list.
     */
    @SafeVarargs
    private static StatementQuery query(String sessionId, String sql, List<String>... bindings) {
        StatementQuery query = new StatementQuery();
        query.setSessionId(sessionId);
        query.setStatement(sql);
        if (bindings.length > 0) {
            query.setBindings(Arrays.asList(bindings));
        }
        return query;
    }

    private static List<String> row(String... values) {
        return Arrays.asList(values);
    }

    /**
     * Unlike the example's helper, this one fails with AssertionError after 30 s instead of
     * returning a response that is still running. The do-while always fetches at least once and
     * polls every 50 ms.
     */
    private static StatementResponse waitUntilDone(DwsRestClient dwsRestClient, String sessionId,
            String statementId, Map<String, String> headers) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        StatementResponse response;
        do {
            response = dwsRestClient.getStatementResult(WORKSPACE, sessionId, statementId, 1, headers);
            if (StatementStatus.fromValue(response.getStatus()) != StatementStatus.RUNNING) {
                return response;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < deadline);
        throw new AssertionError("statement " + statementId + " still running");
    }
}
