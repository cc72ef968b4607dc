/*
 * Stand-in for the IoT model service that CreateTableApp reads thing models and event classes from (IOTModelService):
 * a small HTTPS server on 127.0.0.1 with the key of a PKCS12 key store (-Diotservice.keystore, password
 * -Diotservice.keystore.password; by default the one stubs/services makes, $DWS_SERVICES_DIR/iot-tls/server.p12,
 * whose certificate for 127.0.0.1 it also puts into the trust store the client reads). It serves,
 * from a JSON file of thing models and event classes (re-read when it changes, so a model can be changed between
 * runs):
 *   POST /v1/iotstage/auth/tokens                     {"client_id","secret_id"} -> 201, header X-Subject-Token, body
 *                                                     {"token":{"project":{"id"},"user":{"domain":{"id"}}}}
 *   GET  /v1/{project_id}/thing-models/current-version -> [{"model_name","current_model_id","current_version"}]
 *   POST /v1/{project_id}/thing-models/expand         {"model_ids":[...]} -> the models in request order:
 *                                                     [{"@id","model_name","properties":{p:{"data_schema":{"@type"}}},
 *                                                       "components":{path:{"reference":model_id}}}]
 *   GET  /v1/{project_id}/event-classes               -> {"event_classes":[{"event_name",
 *                                                       "data_schema":{"fields":{f:{"@type"}}}}],"count"}
 * The calls after the token request need the token in X-Auth-Token.
 *
 * The file: {"client_id", "secret_id", "project_id", "domain_id",
 *            "thing_models": [{"model_name", "model_id", "version", "properties": {name: type},
 *                              "components": {path: model_id}}],
 *            "event_classes": [{"event_name", "fields": {name: type}}]}
 * with the model data types integer, long, string, double, object (others are passed on as they are).
 *
 * Start: java -Diotservice.port=18443 -Diotservice.models=models.json -jar stub-iot-service-1.0.0-all.jar
 */
package stubs.iotservice;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class IotModelServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final Pattern PROJECT_PATH =
            Pattern.compile("/v1/([^/]+)/(thing-models/current-version|thing-models/expand|event-classes)");

    private final HttpsServer server;

    private final Path modelsFile;

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private IotModelServer(HttpsServer server, Path modelsFile) {
        this.server = server;
        this.modelsFile = modelsFile;
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        int port = Integer.parseInt(System.getProperty("iotservice.port", "18443"));
        Path models = Paths.get(System.getProperty("iotservice.models", "models.json"));
        IotModelServer server = start(port, models);
        System.out.println("IoT model service on https://127.0.0.1:" + server.getPort() + ", models from " + models);
    }

    /**
     * Starts the server on 127.0.0.1 with the key store of the system properties; port 0 takes a free one.
     */
    public static IotModelServer start(int port, Path modelsFile) throws IOException, GeneralSecurityException {
        String services = System.getenv().getOrDefault("DWS_SERVICES_DIR", "/tmp/dws-services");
        return start(port, modelsFile, Paths.get(System.getProperty("iotservice.keystore",
                services + "/iot-tls/server.p12")), System.getProperty("iotservice.keystore.password", "dws-iot"));
    }

    /**
     * Starts the server on 127.0.0.1 with the key of the given PKCS12 key store; port 0 takes a free one.
     */
    public static IotModelServer start(int port, Path modelsFile, Path keyStore, String password)
            throws IOException, GeneralSecurityException {
        if (!Files.isReadable(modelsFile)) {
            throw new IOException("models file not readable: " + modelsFile);
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tlsContext(keyStore, password)));
        https.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "iot-model-service");
            thread.setDaemon(true);
            return thread;
        }));
        IotModelServer server = new IotModelServer(https, modelsFile.toAbsolutePath());
        https.createContext("/v1/", server::handle);
        https.start();
        return server;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The server's key from the PKCS12 key store.
     */
    private static SSLContext tlsContext(Path store, String password) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            JsonNode models = MAPPER.readTree(modelsFile.toFile());
            System.out.println(method + " " + path);
            if ("POST".equals(method) && "/v1/iotstage/auth/tokens".equals(path)) {
                token(exchange, models);
                return;
            }
            Matcher matcher = PROJECT_PATH.matcher(path);
            if (!matcher.matches()) {
                error(exchange, 404, "IOT.0404", "Not found: " + path);
                return;
            }
            String token = exchange.getRequestHeaders().getFirst("X-Auth-Token");
            if (token == null || !tokens.contains(token)) {
                error(exchange, 401, "IOT.0401", "The token is missing or invalid.");
                return;
            }
            if (!matcher.group(1).equals(models.path("project_id").asText())) {
                error(exchange, 404, "IOT.0404", "Project not found: " + matcher.group(1));
                return;
            }
            String call = method + " " + matcher.group(2);
            if ("GET thing-models/current-version".equals(call)) {
                send(exchange, 200, currentVersions(models), null);
            } else if ("POST thing-models/expand".equals(call)) {
                expand(exchange, models);
            } else if ("GET event-classes".equals(call)) {
                send(exchange, 200, eventClasses(models), null);
            } else {
                error(exchange, 405, "IOT.0405", "Method not allowed: " + method);
            }
        } catch (IOException | RuntimeException e) {
            error(exchange, 500, "IOT.0500", String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private void token(HttpExchange exchange, JsonNode models) throws IOException {
        JsonNode request = MAPPER.readTree(readAll(exchange.getRequestBody()));
        if (!models.path("client_id").asText().equals(request.path("client_id").asText())
                || !models.path("secret_id").asText().equals(request.path("secret_id").asText())) {
            error(exchange, 401, "IOT.0401", "The client id or secret is wrong.");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        ObjectNode body = MAPPER.createObjectNode();
        ObjectNode tokenNode = body.putObject("token");
        tokenNode.putObject("project").put("id", models.path("project_id").asText());
        ObjectNode user = tokenNode.putObject("user");
        user.put("name", request.path("client_id").asText());
        user.putObject("domain").put("id", models.path("domain_id").asText());
        send(exchange, 201, body, token);
    }

    private static ArrayNode currentVersions(JsonNode models) {
        ArrayNode list = MAPPER.createArrayNode();
        for (JsonNode model : models.path("thing_models")) {
            ObjectNode item = list.addObject();
            item.put("model_name", model.path("model_name").asText());
            item.put("current_model_id", model.path("model_id").asText());
            item.put("current_version", model.path("version").asText());
        }
        return list;
    }

    /**
     * The requested models in request order; an unknown id fails the whole request, as a missing model does.
     */
    private static void expand(HttpExchange exchange, JsonNode models) throws IOException {
        JsonNode request = MAPPER.readTree(readAll(exchange.getRequestBody()));
        ArrayNode result = MAPPER.createArrayNode();
        for (JsonNode id : request.path("model_ids")) {
            JsonNode model = findModel(models, id.asText());
            if (model == null) {
                error(exchange, 400, "IOT.0400", "Thing model not found: " + id.asText());
                return;
            }
            ObjectNode item = result.addObject();
            item.put("@id", model.path("model_id").asText());
            item.put("model_name", model.path("model_name").asText());
            item.put("version", model.path("version").asText());
            ObjectNode properties = item.putObject("properties");
            for (Iterator<Map.Entry<String, JsonNode>> it = model.path("properties").fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> property = it.next();
                properties.putObject(property.getKey()).putObject("data_schema")
                        .put("@type", property.getValue().asText());
            }
            if (model.has("components")) {
                ObjectNode components = item.putObject("components");
                for (Iterator<Map.Entry<String, JsonNode>> it = model.path("components").fields(); it.hasNext();) {
                    Map.Entry<String, JsonNode> component = it.next();
                    components.putObject(component.getKey()).put("reference", component.getValue().asText());
                }
            }
        }
        send(exchange, 200, result, null);
    }

    private static JsonNode findModel(JsonNode models, String id) {
        for (JsonNode model : models.path("thing_models")) {
            if (id.equals(model.path("model_id").asText())) {
                return model;
            }
        }
        return null;
    }

    private static ObjectNode eventClasses(JsonNode models) {
        ObjectNode body = MAPPER.createObjectNode();
        ArrayNode list = body.putArray("event_classes");
        for (JsonNode event : models.path("event_classes")) {
            ObjectNode item = list.addObject();
            item.put("event_name", event.path("event_name").asText());
            ObjectNode fields = item.putObject("data_schema").putObject("fields");
            for (Iterator<Map.Entry<String, JsonNode>> it = event.path("fields").fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> field = it.next();
                fields.putObject(field.getKey()).put("@type", field.getValue().asText());
            }
        }
        body.put("count", list.size());
        return body;
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        ObjectNode body = MAPPER.createObjectNode();
        body.put("error_code", code);
        body.put("error_msg", message);
        send(exchange, status, body, null);
    }

    private static void send(HttpExchange exchange, int status, JsonNode body, String subjectToken)
            throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        if (subjectToken != null) {
            exchange.getResponseHeaders().set("X-Subject-Token", subjectToken);
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
