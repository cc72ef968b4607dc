/* Stand-in for the target database (no such server can be had here): PostgreSQL behind a relay that speaks
   PostgreSQL's wire protocol and accepts the target's dialect where PostgreSQL lacks it. */
package stubs.targetdb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens on 127.0.0.1 and relays each connection to the real PostgreSQL unchanged (startup, authentication
 * including SCRAM, results, the COPY sub-protocol), except that the SQL of the client's Query and Parse messages
 * goes through {@link DialectRewriter}. SSL and GSS encryption requests are answered 'N'; cancel requests are
 * passed on. When it starts it applies setup.sql (the catalog view pgxc_class, nvl, text = number) to the
 * database once.
 * <p>
 * Settings (system properties for {@link #main}): targetdb.port (54330, 0 for any free port),
 * targetdb.backend.host (127.0.0.1), targetdb.backend.port (54329), and for setup.sql targetdb.database (dws),
 * targetdb.user (dws), targetdb.password (dws). The statements and their rewrites are logged at debug level.
 */
public class TargetDbRelay {
    public static final int DEFAULT_PORT = 54330;

    private static final Logger LOGGER = LoggerFactory.getLogger(TargetDbRelay.class);

    private static final int SSL_REQUEST = 80877103;

    private static final int GSSENC_REQUEST = 80877104;

    private static final int CANCEL_REQUEST = 80877102;

    private static final int MAX_STARTUP_LENGTH = 10000;

    private final Properties settings;

    private ServerSocket server;

    public TargetDbRelay(Properties settings) {
        this.settings = settings;
    }

    public static void main(String[] args) throws IOException, SQLException, InterruptedException {
        TargetDbRelay relay = new TargetDbRelay(System.getProperties());
        relay.start();
        Runtime.getRuntime().addShutdownHook(new Thread(relay::stop));
        LOGGER.info("target database relay on 127.0.0.1:{}", relay.getPort());
        // serves until the process is stopped
        Thread.currentThread().join();
    }

    /**
     * Applies setup.sql and starts accepting connections.
     *
     * @throws IOException  when the port can't be had
     * @throws SQLException when setup.sql fails
     */
    public synchronized void start() throws IOException, SQLException {
        applySetup();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
                Integer.parseInt(setting("targetdb.port", String.valueOf(DEFAULT_PORT)))));
        Thread acceptor = new Thread(this::accept, "target-db-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public synchronized void stop() {
        if (server == null) {
            return;
        }
        closeQuietly(server);
        server = null;
    }

    /**
     * @return the port it listens on
     */
    public int getPort() {
        return server.getLocalPort();
    }

    private String setting(String name, String defaultValue) {
        return settings.getProperty(name, defaultValue);
    }

    private void applySetup() throws IOException, SQLException {
        String script;
        try (InputStream in = TargetDbRelay.class.getResourceAsStream("setup.sql");
             Scanner scanner = new Scanner(in, "UTF-8")) {
            script = scanner.useDelimiter("\\A").next();
        }
        String url = "jdbc:postgresql://" + setting("targetdb.backend.host", "127.0.0.1") + ":"
                + setting("targetdb.backend.port", "54329") + "/" + setting("targetdb.database", "dws");
        try (Connection connection = DriverManager.getConnection(url, setting("targetdb.user", "dws"),
                setting("targetdb.password", "dws")); Statement statement = connection.createStatement()) {
            connection.setAutoCommit(false);
            // one relay at a time, should two start together
            statement.execute("SELECT pg_advisory_xact_lock(54330)");
            for (String sql : script.split("\n--;\n")) {
                statement.execute(sql);
            }
            connection.commit();
        }
        LOGGER.info("setup.sql applied to {}", url);
    }

    private void accept() {
        ServerSocket listening = server;
        while (listening != null && !listening.isClosed()) {
            try {
                Socket client = listening.accept();
                Thread thread = new Thread(() -> serve(client), "target-db-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!listening.isClosed()) {
                    LOGGER.warn("accept failed: {}", e.getMessage());
                }
            }
        }
    }

    private void serve(Socket client) {
        Socket backend = null;
        try {
            client.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
            OutputStream toClient = client.getOutputStream();
            byte[] startup;
            while (true) {
                startup = readStartup(in);
                int code = readInt(startup, 4);
                if (code == SSL_REQUEST || code == GSSENC_REQUEST) {
                    // Encryption is always refused, so a client that insists on SSL or GSS can't
                    // connect through this relay.
                    toClient.write('N');
                    toClient.flush();
                    continue;
                }
                break;
            }
            backend = new Socket(setting("targetdb.backend.host", "127.0.0.1"),
                    Integer.parseInt(setting("targetdb.backend.port", "54329")));
            backend.setTcpNoDelay(true);
            OutputStream toBackend = new BufferedOutputStream(backend.getOutputStream());
            toBackend.write(startup);
            toBackend.flush();
            if (readInt(startup, 4) == CANCEL_REQUEST) {
                return;
            }
            Socket server = backend;
            Thread replies = new Thread(() -> pipe(server, client), "target-db-backend");
            replies.setDaemon(true);
            replies.start();
            relayMessages(in, toBackend);
        } catch (IOException e) {
            LOGGER.debug("connection ended: {}", e.getMessage());
        } finally {
            closeQuietly(client);
            closeQuietly(backend);
        }
    }

    /** The client's messages after startup: type byte, length, body; Query and Parse get their SQL rewritten. */
    private void relayMessages(DataInputStream in, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        while (true) {
            int type = in.read();
            if (type < 0) {
                return;
            }
            int length = in.readInt();
            byte[] body = new byte[length - 4];
            in.readFully(body);
            if (type == 'Q') {
                body = rewriteBody(body, 0);
            } else if (type == 'P') {
                body = rewriteBody(body, indexOfZero(body, 0) + 1);
            }
            data.writeByte(type);
            data.writeInt(body.length + 4);
            data.write(body);
            if (in.available() == 0) {
                data.flush();
            }
            if (type == 'X') {
                data.flush();
                return;
            }
        }
    }

    /** Rewrites the zero-terminated SQL string that starts at offset; the bytes around it stay. */
    private byte[] rewriteBody(byte[] body, int offset) {
        int end = indexOfZero(body, offset);
        String sql = new String(body, offset, end - offset, StandardCharsets.UTF_8);
        String rewritten = DialectRewriter.rewrite(sql);
        if (rewritten.equals(sql)) {
            LOGGER.debug("sql: {}", sql);
            return body;
        }
        LOGGER.debug("sql: {}\n  rewritten: {}", sql, rewritten);
        // PostgreSQL's errors give positions in the rewritten SQL, so they may not match the text
        // the client sent.
        byte[] bytes = rewritten.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream(body.length + bytes.length);
        out.write(body, 0, offset);
        out.write(bytes, 0, bytes.length);
        out.write(body, end, body.length - end);
        return out.toByteArray();
    }

    private static int indexOfZero(byte[] body, int from) {
        for (int i = from; i < body.length; i++) {
            if (body[i] == 0) {
                return i;
            }
        }
        return body.length;
    }

    /** A startup-phase message: length, then the rest (no type byte); returned whole. */
    private static byte[] readStartup(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 8 || length > MAX_STARTUP_LENGTH) {
            throw new IOException("bad startup message length " + length);
        }
        byte[] message = new byte[length];
        message[0] = (byte) (length >>> 24);
        message[1] = (byte) (length >>> 16);
        message[2] = (byte) (length >>> 8);
        message[3] = (byte) length;
        in.readFully(message, 4, length - 4);
        return message;
    }

    private static int readInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
                | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }

    /** The server's replies go back to the client unchanged. */
    private static void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[65536];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            LOGGER.debug("backend connection ended: {}", e.getMessage());
        } finally {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            LOGGER.debug("close failed: {}", e.getMessage());
        }
    }
}
