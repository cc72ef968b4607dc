/* Stand-in for the REST query service (no such service can be had here): a session, holding one PostgreSQL
   connection and the statements run in it. */
package stubs.queryservice;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Statements of a session share its connection, so session settings and temporary tables carry over from
 * one statement to the next; they run one at a time.
 */
final class QuerySession {
    private static final Logger LOGGER = LoggerFactory.getLogger(QuerySession.class);

    final String workspaceId;

    final String id = UUID.randomUUID().toString();

    private final Connection connection;

    private final Map<String, StatementRun> statements = new ConcurrentHashMap<>();

    QuerySession(String workspaceId, Connection connection) {
        this.workspaceId = workspaceId;
        this.connection = connection;
    }

    StatementRun newStatement(String sql, List<List<String>> bindings, int limit) {
        StatementRun run = new StatementRun(UUID.randomUUID().toString(), sql, bindings, limit);
        statements.put(run.id, run);
        return run;
    }

    StatementRun statement(String statementId) {
        return statements.get(statementId);
    }

    void run(StatementRun run) {
        run.execute(connection);
    }

    /**
     * Cancels what still runs, then closes the connection.
     */
    void close() throws InterruptedException {
        for (StatementRun run : statements.values()) {
            if (run.status() == StatementRun.RUNNING) {
                run.cancel();
            }
        }
        try {
            connection.close();
        } catch (SQLException e) {
            LOGGER.warn("closing the connection of session {} failed: {}", id, e.getMessage());
        }
    }
}
