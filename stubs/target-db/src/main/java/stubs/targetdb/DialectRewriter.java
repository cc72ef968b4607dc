/* Stand-in for the target database's SQL dialect where PostgreSQL rejects it: turns the target's forms the
   project sends into PostgreSQL's, and leaves every other statement as it is. */
package stubs.targetdb;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Token-level rewrites of the target dialect into PostgreSQL 15:
 * <ul>
 * <li>{@code WITH (ORIENTATION=..., COMPRESSION=...)} storage options: dropped (other options stay);</li>
 * <li>{@code DISTRIBUTE BY HASH(...)}, {@code BY REPLICATION} and {@code BY ROUNDROBIN}: dropped;</li>
 * <li>{@code CREATE GLOBAL TEMP TABLE}: an unlogged table, whose definition outlives the session as a global
 * temporary table's does;</li>
 * <li>{@code MERGE}: {@code UPDATE SET o.c=} and {@code INSERT (o.c, ...)} lose the qualifier, and
 * {@code WHEN MATCHED THEN UPDATE SET ... WHERE cond} becomes {@code WHEN MATCHED AND (cond) THEN UPDATE SET ...};</li>
 * <li>{@code UPDATE t st SET st.c=}: the qualifier goes;</li>
 * <li>{@code nvl(x,'')}: {@code ''} is null in the target, so it becomes {@code nvl(x,NULL)};</li>
 * <li>the type names VARCHAR2 and NVARCHAR2 (varchar), BINARY_DOUBLE (float8) and TINYINT (smallint).</li>
 * </ul>
 * What PostgreSQL lacks as catalog or functions (pgxc_class, nvl, text = number) comes from setup.sql instead.
 */
public final class DialectRewriter {
    private DialectRewriter() {
    }

    /**
     * @param sql one or more statements, as a Query or Parse message carries them
     * @return the statements in PostgreSQL's dialect; the same string when nothing needed rewriting
     */
    public static String rewrite(String sql) {
        // String literals and dollar-quoted bodies are single tokens, so the target's forms inside
        // a function body or dynamic SQL are never rewritten and reach PostgreSQL as written.
        List<Token> tokens = tokenize(sql);
        boolean changed = false;
        int start = 0;
        for (int i = 0; i <= tokens.size(); i++) {
            if (i == tokens.size() || tokens.get(i).is(";")) {
                changed |= rewriteStatement(tokens.subList(start, i));
                start = i + 1;
            }
        }
        if (!changed) {
            return sql;
        }
        StringBuilder out = new StringBuilder(sql.length());
        for (Token token : tokens) {
            out.append(token.text);
        }
        return out.toString();
    }

    private static boolean rewriteStatement(List<Token> st) {
        int first = next(st, -1);
        if (first < 0) {
            return false;
        }
        boolean changed = renameTypes(st);
        String verb = st.get(first).upper();
        if ("CREATE".equals(verb)) {
            changed |= globalTempTable(st, first);
            changed |= storageOptions(st);
            changed |= distributeBy(st);
        } else if ("MERGE".equals(verb)) {
            changed |= mergeClauses(st);
        } else if ("UPDATE".equals(verb)) {
            int set = find(st, first, "SET");
            if (set >= 0) {
                changed |= unqualifySetList(st, set);
            }
        }
        changed |= nvlEmptyString(st);
        return changed;
    }

    private static boolean renameTypes(List<Token> st) {
        boolean changed = false;
        for (Token token : st) {
            if (token.kind != Kind.WORD) {
                continue;
            }
            String word = token.upper();
            String type = "VARCHAR2".equals(word) || "NVARCHAR2".equals(word) ? "varchar"
                    : "BINARY_DOUBLE".equals(word) ? "float8" : "TINYINT".equals(word) ? "smallint" : null;
            if (type != null) {
                token.text = type;
                changed = true;
            }
        }
        return changed;
    }

    /** CREATE GLOBAL TEMP[ORARY] TABLE becomes CREATE UNLOGGED TABLE. */
    private static boolean globalTempTable(List<Token> st, int create) {
        int global = next(st, create);
        int temp = next(st, global);
        if (global < 0 || temp < 0 || !st.get(global).is("GLOBAL")
                || !(st.get(temp).is("TEMP") || st.get(temp).is("TEMPORARY"))) {
            return false;
        }
        blank(st, global, next(st, temp));
        // Unlike a global temporary table, an unlogged table's rows are shared by all sessions and
        // outlive the session that wrote them.
        st.get(temp).text = "UNLOGGED ";
        return true;
    }

    /** WITH ( options ) of a CREATE: drops orientation and compression, and the clause if nothing is left. */
    private static boolean storageOptions(List<Token> st) {
        boolean changed = false;
        for (int i = 0; i < st.size(); i++) {
            int open = next(st, i);
            if (!st.get(i).is("WITH") || open < 0 || !st.get(open).is("(")) {
                continue;
            }
            int close = closing(st, open);
            List<int[]> kept = new ArrayList<>();
            int itemStart = open + 1;
            boolean dropped = false;
            for (int j = open + 1; j <= close; j++) {
                if (j == close || (st.get(j).is(",") && depth(st, open, j) == 1)) {
                    int key = next(st, itemStart - 1);
                    String name = key >= 0 && key < j ? st.get(key).upper() : "";
                    if ("ORIENTATION".equals(name) || "COMPRESSION".equals(name)) {
                        dropped = true;
                    } else {
                        kept.add(new int[] {itemStart, j});
                    }
                    itemStart = j + 1;
                }
            }
            if (!dropped) {
                continue;
            }
            StringBuilder options = new StringBuilder();
            for (int[] item : kept) {
                options.append(options.length() == 0 ? "" : ",").append(join(st, item[0], item[1]).trim());
            }
            blank(st, i, close + 1);
            // Orientation and compression are ignored, so every table is PostgreSQL's plain
            // row-stored heap whatever the clause asked for.
            st.get(i).text = options.length() == 0 ? " " : " WITH (" + options + ") ";
            changed = true;
            i = close;
        }
        return changed;
    }

    /** DISTRIBUTE BY HASH (cols) | REPLICATION | ROUNDROBIN: dropped. */
    private static boolean distributeBy(List<Token> st) {
        for (int i = 0; i < st.size(); i++) {
            int by = next(st, i);
            int how = next(st, by);
            if (!st.get(i).is("DISTRIBUTE") || by < 0 || !st.get(by).is("BY") || how < 0) {
                continue;
            }
            int end = how + 1;
            int open = next(st, how);
            if (st.get(how).is("HASH") && open >= 0 && st.get(open).is("(")) {
                end = closing(st, open) + 1;
            }
            // Only the first DISTRIBUTE BY in a statement is dropped, and rows are never spread
            // over nodes.
            blank(st, i, end);
            st.get(i).text = " ";
            return true;
        }
        return false;
    }

    /** The MERGE clauses: unqualified SET targets and INSERT columns, and UPDATE ... WHERE as WHEN MATCHED AND. */
    private static boolean mergeClauses(List<Token> st) {
        boolean changed = false;
        int depth = 0;
        for (int i = 0; i < st.size(); i++) {
            Token token = st.get(i);
            depth += token.is("(") ? 1 : token.is(")") ? -1 : 0;
            if (token.is("INSERT") && depth == 0) {
                int open = next(st, i);
                if (open >= 0 && st.get(open).is("(")) {
                    changed |= unqualifyList(st, open + 1, closing(st, open));
                }
            } else if (token.is("SET") && depth == 0) {
                changed |= unqualifySetList(st, i);
                int where = whereOfUpdate(st, i);
                if (where >= 0) {
                    changed |= moveWhereToWhen(st, i, where);
                }
            }
        }
        return changed;
    }

    private static int whereOfUpdate(List<Token> st, int set) {
        int depth = 0;
        for (int i = set + 1; i < st.size(); i++) {
            depth += nesting(st.get(i));
            if (depth != 0) {
                continue;
            }
            if (st.get(i).is("WHEN")) {
                return -1;
            }
            if (st.get(i).is("WHERE")) {
                return i;
            }
        }
        return -1;
    }

    /** WHEN MATCHED THEN UPDATE SET ... WHERE cond [WHEN ...]: the condition goes to WHEN MATCHED AND (cond). */
    private static boolean moveWhereToWhen(List<Token> st, int set, int where) {
        int end = where + 1;
        int depth = 0;
        while (end < st.size() && !(st.get(end).is("WHEN") && depth == 0)) {
            depth += nesting(st.get(end));
            end++;
        }
        int then = -1;
        for (int i = set - 1; i >= 0; i--) {
            if (st.get(i).is("THEN")) {
                then = i;
                break;
            }
        }
        int matched = previous(st, then);
        // Only an UPDATE under WHEN MATCHED THEN loses its WHERE; anywhere else the WHERE stays
        // and PostgreSQL rejects the MERGE.
        if (then < 0 || matched < 0 || !st.get(matched).is("MATCHED")) {
            return false;
        }
        String condition = join(st, where + 1, end).trim();
        blank(st, where, end);
        st.get(where).text = "\n";
        st.get(then).text = "AND (" + condition + ") THEN";
        return true;
    }

    /** SET a.x = ..., b.y = ...: the targets lose their qualifier. */
    private static boolean unqualifySetList(List<Token> st, int set) {
        boolean changed = false;
        boolean target = true;
        int depth = 0;
        for (int i = set + 1; i < st.size(); i++) {
            Token token = st.get(i);
            int before = depth;
            depth += nesting(token);
            if (before != 0 || depth != 0 || token.kind == Kind.SPACE) {
                continue;
            }
            if (token.is("WHERE") || token.is("FROM") || token.is("WHEN") || token.is("RETURNING")) {
                break;
            }
            if (target) {
                changed |= unqualify(st, i);
                target = false;
            } else if (token.is(",")) {
                target = true;
            }
        }
        return changed;
    }

    /** (a.x, b.y): the columns lose their qualifier. */
    private static boolean unqualifyList(List<Token> st, int from, int to) {
        boolean changed = false;
        boolean column = true;
        int depth = 0;
        for (int i = from; i < to; i++) {
            int before = depth;
            depth += st.get(i).is("(") ? 1 : st.get(i).is(")") ? -1 : 0;
            if (before != 0 || depth != 0 || st.get(i).kind == Kind.SPACE) {
                continue;
            }
            if (column) {
                changed |= unqualify(st, i);
                column = false;
            } else if (st.get(i).is(",")) {
                column = true;
            }
        }
        return changed;
    }

    /** name . column at i: drops "name ." */
    private static boolean unqualify(List<Token> st, int i) {
        int dot = next(st, i);
        int column = next(st, dot);
        if (dot < 0 || column < 0 || !st.get(dot).is(".") || st.get(i).kind == Kind.OTHER
                || st.get(column).kind == Kind.OTHER) {
            return false;
        }
        blank(st, i, column);
        return true;
    }

    /** nvl(x, ''): '' is null in the target dialect. */
    private static boolean nvlEmptyString(List<Token> st) {
        boolean changed = false;
        for (int i = 0; i < st.size(); i++) {
            int open = next(st, i);
            if (!st.get(i).is("NVL") || open < 0 || !st.get(open).is("(")) {
                continue;
            }
            int close = closing(st, open);
            int last = previous(st, close);
            int comma = previous(st, last);
            if (last > open && st.get(last).text.equals("''") && comma > open && st.get(comma).is(",")
                    && depth(st, open, comma) == 1) {
                // Only an '' that is nvl's last argument becomes NULL; an '' anywhere else stays
                // an empty string in PostgreSQL.
                st.get(last).text = "NULL";
                changed = true;
            }
        }
        return changed;
    }

    private static int find(List<Token> st, int from, String word) {
        int depth = 0;
        for (int i = from; i < st.size(); i++) {
            depth += st.get(i).is("(") ? 1 : st.get(i).is(")") ? -1 : 0;
            if (st.get(i).is(word) && depth == 0) {
                return i;
            }
        }
        return -1;
    }

    /** Bracket depth at i counted from from (exclusive of i itself). */
    private static int depth(List<Token> st, int from, int i) {
        int depth = 0;
        for (int j = from; j < i; j++) {
            if (st.get(j).is("(")) {
                depth++;
            } else if (st.get(j).is(")")) {
                depth--;
            }
        }
        return depth;
    }

    /** +1 for what opens a nesting (a bracket, CASE), -1 for what closes it. */
    private static int nesting(Token token) {
        return token.is("(") || token.is("CASE") ? 1 : token.is(")") || token.is("END") ? -1 : 0;
    }

    private static int closing(List<Token> st, int open) {
        int depth = 0;
        for (int i = open; i < st.size(); i++) {
            if (st.get(i).is("(")) {
                depth++;
            } else if (st.get(i).is(")") && --depth == 0) {
                return i;
            }
        }
        return st.size() - 1;
    }

    /** Index of the next token after i that is not space or comment, or -1. */
    private static int next(List<Token> st, int i) {
        if (i < -1) {
            return -1;
        }
        for (int j = i + 1; j < st.size(); j++) {
            if (st.get(j).kind != Kind.SPACE) {
                return j;
            }
        }
        return -1;
    }

    private static int previous(List<Token> st, int i) {
        for (int j = i - 1; j >= 0; j--) {
            if (st.get(j).kind != Kind.SPACE) {
                return j;
            }
        }
        return -1;
    }

    private static void blank(List<Token> st, int from, int to) {
        for (int i = from; i < to; i++) {
            st.get(i).text = "";
        }
    }

    private static String join(List<Token> st, int from, int to) {
        StringBuilder out = new StringBuilder();
        for (int i = from; i < to; i++) {
            out.append(st.get(i).text);
        }
        return out.toString();
    }

    private static List<Token> tokenize(String sql) {
        List<Token> tokens = new ArrayList<>();
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            int end;
            Kind kind;
            if (Character.isWhitespace(c)) {
                end = i + 1;
                while (end < n && Character.isWhitespace(sql.charAt(end))) {
                    end++;
                }
                kind = Kind.SPACE;
            } else if (c == '-' && sql.startsWith("--", i)) {
                end = sql.indexOf('\n', i);
                end = end < 0 ? n : end;
                kind = Kind.SPACE;
            } else if (c == '/' && sql.startsWith("/*", i)) {
                end = sql.indexOf("*/", i + 2);
                end = end < 0 ? n : end + 2;
                kind = Kind.SPACE;
            } else if (c == '\'' || c == '"') {
                end = i + 1;
                while (end < n) {
                    if (sql.charAt(end) == c) {
                        if (end + 1 < n && sql.charAt(end + 1) == c) {
                            end += 2;
                            continue;
                        }
                        end++;
                        break;
                    }
                    end++;
                }
                kind = c == '"' ? Kind.NAME : Kind.OTHER;
            } else if (c == '$' && dollarTag(sql, i) != null) {
                String tag = dollarTag(sql, i);
                end = sql.indexOf(tag, i + tag.length());
                end = end < 0 ? n : end + tag.length();
                kind = Kind.OTHER;
            } else if (Character.isLetter(c) || c == '_') {
                end = i + 1;
                while (end < n && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_'
                        || sql.charAt(end) == '$')) {
                    end++;
                }
                kind = Kind.WORD;
            } else {
                end = i + 1;
                kind = Kind.OTHER;
            }
            tokens.add(new Token(kind, sql.substring(i, end)));
            i = end;
        }
        return tokens;
    }

    /** The $tag$ opening a dollar-quoted string at i, or null ($1 parameters are not). */
    private static String dollarTag(String sql, int i) {
        int end = i + 1;
        while (end < sql.length() && (Character.isLetter(sql.charAt(end)) || sql.charAt(end) == '_')) {
            end++;
        }
        return end < sql.length() && sql.charAt(end) == '$' ? sql.substring(i, end + 1) : null;
    }

    private enum Kind {
        SPACE, WORD, NAME, OTHER
    }

    private static final class Token {
        private final Kind kind;

        private String text;

        private Token(Kind kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        private boolean is(String value) {
            return text.equalsIgnoreCase(value);
        }

        private String upper() {
            return text.toUpperCase(Locale.ROOT);
        }
    }
}
