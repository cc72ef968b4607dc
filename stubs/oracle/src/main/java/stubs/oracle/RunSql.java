/*
 * Stand-in for an Oracle command-line client: runs SQL statements through the stand-in driver
 * (oracle.jdbc.driver.OracleDriver), e.g. to make source tables before CreateTableApp reads them.
 * Usage: RunSql <jdbc:oracle:thin:@host:port/service> <user> <password> [file]
 * Statements are read from the file or standard input and end with ';' (outside quotes); query rows are printed
 * with their values separated by tabs.
 */
package stubs.oracle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public final class RunSql {
    private RunSql() {
    }

    public static void main(String[] args) throws IOException, SQLException, ClassNotFoundException {
        if (args.length < 3) {
            System.err.println("usage: RunSql <jdbc:oracle:thin:@host:port/service> <user> <password> [file]");
            System.exit(2);
        }
        String script;
        try (InputStream in = args.length > 3 ? Files.newInputStream(Paths.get(args[3])) : System.in;
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) > 0) {
                text.append(buffer, 0, n);
            }
            script = text.toString();
        }
        Class.forName("oracle.jdbc.driver.OracleDriver");
        try (Connection connection = DriverManager.getConnection(args[0], args[1], args[2]);
             Statement statement = connection.createStatement()) {
            for (String sql : split(script)) {
                if (statement.execute(sql)) {
                    try (ResultSet rs = statement.getResultSet()) {
                        int columns = rs.getMetaData().getColumnCount();
                        while (rs.next()) {
                            StringBuilder row = new StringBuilder();
                            for (int i = 1; i <= columns; i++) {
                                // A SQL NULL is printed as the text null, where SQL*Plus shows an
                                // empty field by default.
                                row.append(i > 1 ? "\t" : "").append(rs.getString(i));
                            }
                            System.out.println(row);
                        }
                    }
                }
            }
        }
    }

    /**
     * Splits at ';' outside quotes and drops empty statements and "--" comment lines.
     */
    static List<String> split(String script) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        for (String line : script.split("\n", -1)) {
            if (quote == 0 && line.trim().startsWith("--")) {
                continue;
            }
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (quote != 0) {
                    quote = c == quote ? 0 : quote;
                } else if (c == '\'' || c == '"') {
                    quote = c;
                } else if (c == ';') {
                    addStatement(statements, current);
                    continue;
                }
                current.append(c);
            }
            current.append('\n');
        }
        addStatement(statements, current);
        return statements;
    }

    private static void addStatement(List<String> statements, StringBuilder current) {
        if (current.toString().trim().length() > 0) {
            statements.add(current.toString().trim());
        }
        current.setLength(0);
    }
}
