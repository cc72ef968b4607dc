/* Stand-in for the REST query service (no such service can be had here), with its object store and token
   exchange. Every row it answers comes from PostgreSQL. */
package stubs.queryservice;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP server on 127.0.0.1 answering the REST query API, the object store and the sign-in service's
 * temporary-key exchange:
 * <ul>
 * <li>POST /v1/workspaces/{ws}/sessions opens a session (a PostgreSQL connection) and answers its session_id;
 * DELETE /v1/workspaces/{ws}/sessions/{sid} closes it.</li>
 * <li>POST /v1/workspaces/{ws}/sessions/statements runs {statement, limit, session_id, bindings, is_sync}:
 * synchronously it answers page 1 of the results, or 400 with the SQLSTATE as error_code when the SQL fails;
 * otherwise it answers the statement_id at once and runs the statement in the background.</li>
 * <li>GET /v1/workspaces/{ws}/sessions/{sid}/statements/{stid}?page_num=N&amp;is_enable_obs_path=B answers the
 * status (1 running, 0 finished, -1 failed) and page N of each result ({@code limit} rows a page), inline, or
 * written as two JSON objects into the object store ({"rows": ...} and {"columns": ...}) and answered as
 * their bucket and paths.</li>
 * <li>POST /v1/workspaces/{ws}/sessions/{sid}/statements/{stid}/cancel cancels a running statement.</li>
 * <li>GET /{bucket}/{key} and GET /{bucket}?prefix=P&amp;delimiter=D serve and list the object store.</li>
 * <li>POST /v3/temporary-keys exchanges the X-Auth-Token for temporary keys.</li>
 * </ul>
 * Requests are checked as {@link Credentials} says; refusals and errors are 4xx with
 * {"error_code", "error_msg"}; paths it does not serve get 404 with no body.
 * <p>
 * Settings (system properties for {@link #main}): queryservice.port (18080, 0 for any free port),
 * queryservice.jdbc.url, queryservice.jdbc.user, queryservice.jdbc.password (the local PostgreSQL),
 * queryservice.access.key, queryservice.secret.key, queryservice.token, queryservice.obs.bucket, and
 * queryservice.obs.endpoint (the object store address it answers; by default its own).
 */
public class QueryService {
    public static final int DEFAULT_PORT = 18080;

    public static final String DEFAULT_ACCESS_KEY = "local-ak";

    public static final String DEFAULT_SECRET_KEY = "local-sk";

    public static final String DEFAULT_TOKEN = "local-token";

    private static final Logger LOGGER = LoggerFactory.getLogger(QueryService.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final int DEFAULT_LIMIT = 100;

    private final Properties settings;

    private final Credentials credentials;

    private final String bucket;

    private final Map<String, QuerySession> sessions = new ConcurrentHashMap<>();

    /** Object store content by key; sorted, for listing by prefix. */
    private final ConcurrentNavigableMap<String, byte[]> objects = new ConcurrentSkipListMap<>();

    private final AtomicLong objectReads = new AtomicLong();

    private final ExecutorService background = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "query-service");
        thread.setDaemon(true);
        return thread;
    });

    private HttpServer server;

    private String endpoint;

    private String objectStoreEndpoint;

    public QueryService(Properties settings) {
        this.settings = settings;
        this.credentials = new Credentials(setting("queryservice.access.key", DEFAULT_ACCESS_KEY),
                setting("queryservice.secret.key", DEFAULT_SECRET_KEY), setting("queryservice.token", DEFAULT_TOKEN));
        this.bucket = setting("queryservice.obs.bucket", "dws-query-results");
    }

    public static void main(String[] args) throws IOException {
        QueryService service = new QueryService(System.getProperties());
        service.start();
        Runtime.getRuntime().addShutdownHook(new Thread(service::stop));
        LOGGER.info("query service on {}", service.getEndpoint());
    }

    public synchronized void start() throws IOException {
        int port = Integer.parseInt(setting("queryservice.port", String.valueOf(DEFAULT_PORT)));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(background);
        server.start();
        endpoint = "http://127.0.0.1:" + server.getAddress().getPort();
        objectStoreEndpoint = setting("queryservice.obs.endpoint", endpoint);
    }

    public synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop(0);
        server = null;
        for (QuerySession session : sessions.values()) {
            closeQuietly(session);
        }
        sessions.clear();
        background.shutdownNow();
    }

    /**
     * @return the address it listens on, e.g. http://127.0.0.1:18080
     */
    public String getEndpoint() {
        return endpoint;
    }

    /**
     * @return how many objects the object store has served; tells a page read from the store from one
     *         answered inline
     */
    public long getObjectReads() {
        return objectReads.get();
    }

    private String setting(String name, String defaultValue) {
        return settings.getProperty(name, defaultValue);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.substring(1).split("/");
            if (parts.length >= 4 && "v1".equals(parts[0]) && "workspaces".equals(parts[1])
                    && "sessions".equals(parts[3])) {
                String refusal = credentials.checkApiRequest(exchange, body);
                if (refusal != null) {
                    throw new ServiceError(401, "QS.0401", refusal);
                }
                api(exchange, method, parts, body);
            } else if ("/v3/temporary-keys".equals(path) && "POST".equals(method)) {
                temporaryKeys(exchange, body);
            } else if ("GET".equals(method) && bucket.equals(parts[0])) {
                String key = path.length() > bucket.length() + 2 ? path.substring(bucket.length() + 2) : "";
                String refusal = credentials.checkObjectRequest(exchange, "/" + bucket + "/" + key);
                if (refusal != null) {
                    throw new ServiceError(403, "AccessDenied", refusal);
                }
                object(exchange, key);
            } else {
                send(exchange, 404, null);
            }
        } catch (ServiceError e) {
            send(exchange, e.status, error(e.code, e.getMessage()));
        } catch (Exception e) {
            LOGGER.warn("request {} {} failed", exchange.getRequestMethod(), exchange.getRequestURI(), e);
            send(exchange, 500, error("QS.0500", String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private void api(HttpExchange exchange, String method, String[] parts, byte[] body) throws Exception {
        String workspaceId = parts[2];
        int length = parts.length;
        if (length == 4 && "POST".equals(method)) {
            createSession(exchange, workspaceId);
        } else if (length == 5 && "statements".equals(parts[4]) && "POST".equals(method)) {
            runStatement(exchange, workspaceId, readJson(body));
        } else if (length == 5 && "DELETE".equals(method)) {
            closeSession(exchange, workspaceId, parts[4]);
        } else if (length == 7 && "statements".equals(parts[5]) && "GET".equals(method)) {
            StatementRun run = statement(workspaceId, parts[4], parts[6]);
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            int pageNo = pageNumber(query.get("page_num"));
            send(exchange, 200, answer(session(workspaceId, parts[4]), run, pageNo,
                    "true".equals(query.get("is_enable_obs_path"))));
        } else if (length == 8 && "statements".equals(parts[5]) && "cancel".equals(parts[7])
                && "POST".equals(method)) {
            QuerySession session = session(workspaceId, parts[4]);
            StatementRun run = statement(workspaceId, parts[4], parts[6]);
            run.cancel();
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("session_id", session.id);
            answer.put("statement_id", run.id);
            answer.put("status", run.status());
            send(exchange, 200, answer);
        } else {
            send(exchange, 404, null);
        }
    }

    private void createSession(HttpExchange exchange, String workspaceId) {
        Connection connection;
        try {
            connection = DriverManager.getConnection(
                    setting("queryservice.jdbc.url", "jdbc:postgresql://127.0.0.1:54329/dws"),
                    setting("queryservice.jdbc.user", "dws"), setting("queryservice.jdbc.password", "dws"));
        } catch (SQLException e) {
            throw new ServiceError(503, "QS.0503", "database unreachable: " + e.getMessage());
        }
        QuerySession session = new QuerySession(workspaceId, connection);
        sessions.put(session.id, session);
        LOGGER.info("session {} opened in workspace {}", session.id, workspaceId);
        send(exchange, 201, Collections.singletonMap("session_id", session.id));
    }

    private void closeSession(HttpExchange exchange, String workspaceId, String sessionId) {
        QuerySession session = session(workspaceId, sessionId);
        sessions.remove(sessionId);
        closeQuietly(session);
        objects.subMap(workspaceId + "/" + sessionId + "/", workspaceId + "/" + sessionId + "0").clear();
        LOGGER.info("session {} closed", sessionId);
        send(exchange, 204, null);
    }

    private void runStatement(HttpExchange exchange, String workspaceId, JsonNode query) {
        String sql = query.path("statement").asText(null);
        if (sql == null || sql.trim().isEmpty()) {
            throw new ServiceError(400, "QS.0400", "statement is required");
        }
        QuerySession session = session(workspaceId, query.path("session_id").asText(null));
        int limit = query.path("limit").asInt(DEFAULT_LIMIT);
        List<List<String>> bindings = new ArrayList<>();
        for (JsonNode values : query.path("bindings")) {
            List<String> set = new ArrayList<>();
            for (JsonNode value : values) {
                set.add(value.isNull() ? null : value.asText());
            }
            bindings.add(set);
        }
        StatementRun run = session.newStatement(sql, bindings, limit > 0 ? limit : DEFAULT_LIMIT);
        if (query.path("is_sync").asBoolean(true)) {
            session.run(run);
            if (run.status() == StatementRun.FAILED) {
                String code = run.errorCode();
                throw new ServiceError(400, code == null ? "QS.0400" : code, run.errorMessage());
            }
            send(exchange, 200, answer(session, run, 1, false));
        } else {
            background.execute(() -> session.run(run));
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("session_id", session.id);
            answer.put("statement_id", run.id);
            send(exchange, 200, answer);
        }
    }

    private void temporaryKeys(HttpExchange exchange, byte[] body) {
        if (!credentials.isValidToken(exchange.getRequestHeaders().getFirst("X-Auth-Token"))) {
            throw new ServiceError(401, "QS.0401", "no valid X-Auth-Token");
        }
        boolean byToken = false;
        for (JsonNode method : readJson(body).path("auth").path("identity").path("methods")) {
            byToken |= "token".equals(method.asText());
        }
        if (!byToken) {
            throw new ServiceError(400, "QS.0400", "auth.identity.methods must name token");
        }
        send(exchange, 201, Collections.singletonMap("credential", credentials.issueTemporaryKey()));
    }

    private void object(HttpExchange exchange, String key) {
        if (!key.isEmpty()) {
            byte[] content = objects.get(key);
            if (content == null) {
                throw new ServiceError(404, "NoSuchKey", "no object " + key);
            }
            objectReads.incrementAndGet();
            sendBytes(exchange, 200, content);
            return;
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String prefix = query.containsKey("prefix") ? query.get("prefix") : "";
        String delimiter = query.get("delimiter");
        List<Map<String, Object>> found = new ArrayList<>();
        TreeSet<String> prefixes = new TreeSet<>();
        for (Map.Entry<String, byte[]> entry : objects.tailMap(prefix).entrySet()) {
            if (!entry.getKey().startsWith(prefix)) {
                break;
            }
            int cut = delimiter == null || delimiter.isEmpty() ? -1
                    : entry.getKey().indexOf(delimiter, prefix.length());
            if (cut >= 0) {
                prefixes.add(entry.getKey().substring(0, cut + delimiter.length()));
            } else {
                Map<String, Object> object = new LinkedHashMap<>();
                object.put("key", entry.getKey());
                object.put("size", entry.getValue().length);
                found.add(object);
            }
        }
        Map<String, Object> listing = new LinkedHashMap<>();
        listing.put("objects", found);
        listing.put("common_prefixes", prefixes);
        send(exchange, 200, listing);
    }

    /**
     * The statement's status and page {@code pageNo} of each of its results, inline or through the object store.
     */
    private Map<String, Object> answer(QuerySession session, StatementRun run, int pageNo, boolean throughObjectStore) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("session_id", session.id);
        answer.put("statement_id", run.id);
        int status = run.status();
        answer.put("status", status);
        List<Map<String, Object>> results = new ArrayList<>();
        if (status == StatementRun.FAILED) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("status", "failed");
            item.put("statement_id", run.id);
            item.put("err_code", run.errorCode());
            item.put("message", run.errorMessage());
            results.add(item);
        } else if (status == StatementRun.FINISHED) {
            List<StatementRun.Result> all = run.results();
            for (int i = 0; i < all.size(); i++) {
                StatementRun.Result result = all.get(i);
                List<List<String>> rows = result.page(pageNo, run.limit);
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("status", "finished");
                item.put("statement_id", run.id);
                item.put("num_rows", result.count);
                item.put("row_count", rows.size());
                item.put("page_count", result.pageCount(run.limit));
                item.put("page_no", pageNo);
                if (result.columns == null) {
                    item.put("result_set", null);
                } else if (throughObjectStore) {
                    String path = session.workspaceId + "/" + session.id + "/" + run.id + "/" + i + "/";
                    objects.put(path + "page-" + pageNo + ".json", json(Collections.singletonMap("rows", rows)));
                    objects.put(path + "columns.json", json(Collections.singletonMap("columns", result.columns)));
                    Map<String, Object> obsInfo = new LinkedHashMap<>();
                    obsInfo.put("obs_endpoint", objectStoreEndpoint);
                    obsInfo.put("obs_bucket_name", bucket);
                    obsInfo.put("obs_file_path", path + "page-" + pageNo + ".json");
                    obsInfo.put("obs_schema_path", path + "columns.json");
                    item.put("result_set", obsInfo);
                } else {
                    Map<String, Object> resultSet = new LinkedHashMap<>();
                    resultSet.put("columns", result.columns);
                    resultSet.put("rows", rows);
                    item.put("result_set", resultSet);
                }
                results.add(item);
            }
        }
        answer.put("results", results);
        return answer;
    }

    private QuerySession session(String workspaceId, String sessionId) {
        QuerySession session = sessionId == null ? null : sessions.get(sessionId);
        if (session == null || !session.workspaceId.equals(workspaceId)) {
            throw new ServiceError(404, "QS.0404", "no session " + sessionId + " in workspace " + workspaceId);
        }
        return session;
    }

    private StatementRun statement(String workspaceId, String sessionId, String statementId) {
        StatementRun run = session(workspaceId, sessionId).statement(statementId);
        if (run == null) {
            throw new ServiceError(404, "QS.0404", "no statement " + statementId + " in session " + sessionId);
        }
        return run;
    }

    private static int pageNumber(String value) {
        try {
            int pageNo = value == null ? 1 : Integer.parseInt(value);
            if (pageNo >= 1) {
                return pageNo;
            }
        } catch (NumberFormatException e) {
            // answered below
        }
        throw new ServiceError(400, "QS.0400", "page_num must be a number from 1: " + value);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(Credentials.decode(eq < 0 ? pair : pair.substring(0, eq)),
                        eq < 0 ? "" : Credentials.decode(pair.substring(eq + 1)));
            }
        }
        return query;
    }

    private static JsonNode readJson(byte[] body) {
        try {
            return MAPPER.readTree(body);
        } catch (IOException e) {
            throw new ServiceError(400, "QS.0400", "the body is no JSON: " + e.getMessage());
        }
    }

    private static Map<String, Object> error(String code, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("error_code", code);
        error.put("error_msg", message);
        return error;
    }

    private static void closeQuietly(QuerySession session) {
        try {
            session.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static byte[] json(Object value) {
        try {
            return MAPPER.writeValueAsBytes(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, Object answer) {
        sendBytes(exchange, status, answer == null ? null : json(answer));
    }

    private static void sendBytes(HttpExchange exchange, int status, byte[] body) {
        try {
            if (body == null) {
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (IOException e) {
            LOGGER.warn("answering {} failed: {}", exchange.getRequestURI(), e.getMessage());
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    /**
     * An answer other than success: HTTP status, error_code and error_msg.
     */
    private static final class ServiceError extends RuntimeException {
        private final int status;

        private final String code;

        private ServiceError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
