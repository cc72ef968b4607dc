/*
 * Drives one session through the REST client's calls against the endpoint set in the system
 * properties, with no assertions: each result is only printed. createSession returns the session
 * id that every later call carries, and each asyncQuery returns the statement id that polling,
 * page fetches and cancel use. The order matters: page 2 is requested only after waitUntilDone has
 * seen page 1 leave RUNNING, and the cancel is sent right after the sleeping statement starts.
 * closeSession runs in a finally block, so the session is closed even when a call throws
 * DwsApiException.
 */
package com.huawei.dws.pbq.api.example;

import com.huawei.dws.pbq.api.DwsRestClient;
import com.huawei.dws.pbq.api.exception.DwsApiException;
import com.huawei.dws.pbq.api.model.RowType;
import com.huawei.dws.pbq.api.model.StatementResult;
import com.huawei.dws.pbq.api.model.StatementStatus;
import com.huawei.dws.pbq.api.request.CreateSessionRequest;
import com.huawei.dws.pbq.api.request.StatementQuery;
import com.huawei.dws.pbq.api.response.AsyncQueryResponse;
import com.huawei.dws.pbq.api.response.StatementResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Example: opens a session, runs a statement synchronously, runs one asynchronously and polls until it
 * is done, fetches page 1 inline and page 2 through the object store, cancels a long statement and
 * closes the session, printing what comes back.<br>
 * Settings (system properties): dws.rest.endpoint (default http://127.0.0.1:18080), dws.rest.ak,
 * dws.rest.sk, dws.rest.workspace.
 */
public class DwsRestClientExample {
    /**
     * Pause between two polls in waitUntilDone; with WAIT_MILLIS this allows about 300 polls after
     * the first fetch.
     */
    private static final long POLL_MILLIS = 200;

    /**
     * Polling bound: once it passes, waitUntilDone returns the last response even if it is still
     * RUNNING, so print may then show a running status.
     */
    private static final long WAIT_MILLIS = 60_000;

    public static void main(String[] args) throws DwsApiException, InterruptedException {
        String endpoint = System.getProperty("dws.rest.endpoint", "http://127.0.0.1:18080");
        String workspace = System.getProperty("dws.rest.workspace", "example");
        DwsRestClient client = new DwsRestClient(endpoint, System.getProperty("dws.rest.ak", "local-ak"),
                System.getProperty("dws.rest.sk", "local-sk"));

        String sessionId = client.createSession(workspace, new CreateSessionRequest());
        System.out.println("session " + sessionId + " opened at " + endpoint);
        try {
            // The single binding value fills the single ? placeholder; values are always passed as
            // text.
            StatementQuery sync = query(sessionId,
                    "SELECT datname, pg_encoding_to_char(encoding) AS encoding, datcollate FROM pg_database "
                            + "WHERE datname = ?", "dws");
            print("sync query", client.syncQuery(workspace, sync));

            StatementQuery async = query(sessionId,
                    "SELECT n, n * n AS square, md5(n::text) AS digest FROM generate_series(1, ?) AS n", "5");
            // With 5 generated rows and 2 rows per page the result has 3 pages (2, 2 and 1 rows),
            // so page 2 holds n = 3 and 4.
            async.setLimit(2);
            AsyncQueryResponse started = client.asyncQuery(workspace, async);
            System.out.println("async statement " + started.getStatementId());
            // Page 1 is polled because the async statement may still be running; page 2 below is
            // fetched once, with no polling, since the statement has already finished here.
            print("page 1 (inline)", waitUntilDone(client, workspace, sessionId, started.getStatementId()));
            print("page 2 (object store)",
                    client.getStatementResult(workspace, sessionId, started.getStatementId(), 2));

            // A 60 second sleep keeps the statement running long enough for the cancel that
            // follows to find it running.
            AsyncQueryResponse sleeping = client.asyncQuery(workspace, query(sessionId, "SELECT pg_sleep(?)", "60"));
            client.cancelExecute(workspace, sessionId, sleeping.getStatementId());
            // After the cancel the statement should end in a non-running status; the test of the
            // same flow expects FAIL with error code 57014.
            print("canceled statement", waitUntilDone(client, workspace, sessionId, sleeping.getStatementId()));
        } finally {
            client.closeSession(workspace, sessionId);
            System.out.println("session " + sessionId + " closed");
        }
    }

    /**
     * Builds a statement with one binding list holding one value; each inner list is one set of
     * parameter values, so the statement runs once.
     */
    private static StatementQuery query(String sessionId, String sql, String value) {
        StatementQuery query = new StatementQuery();
        query.setSessionId(sessionId);
        query.setStatement(sql);
        List<List<String>> bindings = new ArrayList<>();
        bindings.add(Collections.singletonList(value));
        query.setBindings(bindings);
        return query;
    }

    private static StatementResponse waitUntilDone(DwsRestClient client, String workspace, String sessionId,
            String statementId) throws DwsApiException, InterruptedException {
        // The deadline is fixed before the first fetch, so time spent in requests counts toward
        // the 60 seconds.
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        StatementResponse response = client.getStatementResult(workspace, sessionId, statementId, 1);
        // Any status other than RUNNING, such as SUCCESSFUL or FAIL, ends the loop at once.
        while (StatementStatus.fromValue(response.getStatus()) == StatementStatus.RUNNING
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(POLL_MILLIS);
            response = client.getStatementResult(workspace, sessionId, statementId, 1);
        }
        return response;
    }

    private static void print(String title, StatementResponse response) {
        System.out.println("== " + title + ": status " + StatementStatus.fromValue(response.getStatus()));
        for (StatementResult result : response.getResults()) {
            // A result without a result set is printed as its status, error code and message, as
            // for a failed or canceled statement.
            if (result.getResultSet() == null) {
                System.out.println("  " + result.getStatus() + " " + result.getErr_code() + " " + result.getMessage());
                continue;
            }
            List<String> names = new ArrayList<>();
            for (RowType column : result.getResultSet().getColumns()) {
                names.add(column.getName());
            }
            System.out.println("  page " + result.getPageNo() + " of " + result.getPageCount() + ", "
                    + result.getNumRows() + " rows in all; columns " + names);
            // Each row is printed with List.toString, so a SQL NULL value shows as null.
            for (List<String> row : result.getResultSet().getRows()) {
                System.out.println("  " + row);
            }
        }
    }
}
