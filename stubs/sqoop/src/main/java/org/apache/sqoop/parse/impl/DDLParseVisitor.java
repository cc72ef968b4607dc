/* Stand-in for the outside sqoop DDL parser class DDLParseVisitor: only the members this project calls. */
package org.apache.sqoop.parse.impl;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.apache.sqoop.parse.OracleParse;
import org.apache.sqoop.parse.OracleParseBaseVisitor;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Fills a Model from the tree of one DDL statement: the statement kind, the table name (without
 * its schema) and the columns the statement names. MODIFY and ALTER COLUMN both give alter_column.
 * An ALTER TABLE that mixes kinds of change (e.g. ADD and DROP) is rejected, since a Model holds
 * one kind only.
 */
public class DDLParseVisitor extends OracleParseBaseVisitor<Object> {
    private static final String TRUNCATE_TABLE = "truncate_table";

    private static final String ADD_COLUMN = "add_column";

    private static final String DROP_COLUMN = "drop_column";

    private static final String ALTER_COLUMN = "alter_column";

    private static final String COMMENT = "comment";

    private static final String NOT_NULL = "notnull";

    private static final String NULLABLE = "null";

    private static final List<String> EXACT_NUMBER_TYPES = Arrays.asList("NUMBER", "DECIMAL", "NUMERIC");

    private final Model model;

    public DDLParseVisitor(Model model) {
        this.model = model;
    }

    /**
     * Returns the filled Model.
     */
    @Override
    public Object visitSqlStatement(OracleParse.SqlStatementContext ctx) {
        visit(ctx.ddlStatement());
        return model;
    }

    @Override
    public Object visitTruncateTable(OracleParse.TruncateTableContext ctx) {
        model.setStatement(TRUNCATE_TABLE);
        model.setTableName(tableName(ctx.tableName()));
        return model;
    }

    @Override
    public Object visitAlterTable(OracleParse.AlterTableContext ctx) {
        model.setTableName(tableName(ctx.tableName()));
        for (OracleParse.AlterSpecificationContext spec : ctx.alterSpecification()) {
            visit(spec);
        }
        return model;
    }

    @Override
    public Object visitAddColumn(OracleParse.AddColumnContext ctx) {
        setStatement(ADD_COLUMN, ctx);
        addColumnDefinitions(ctx.columnDefinition(), ctx.columnDefinitionList());
        return model;
    }

    @Override
    public Object visitModifyColumn(OracleParse.ModifyColumnContext ctx) {
        setStatement(ALTER_COLUMN, ctx);
        addColumnDefinitions(ctx.columnDefinition(), ctx.columnDefinitionList());
        return model;
    }

    @Override
    public Object visitDropColumn(OracleParse.DropColumnContext ctx) {
        setStatement(DROP_COLUMN, ctx);
        for (OracleParse.ColumnNameContext columnName : ctx.columnName()) {
            Column column = new Column();
            column.setName(identifier(columnName.identifier()));
            model.getColumns().add(column);
        }
        return model;
    }

    @Override
    public Object visitAlterColumn(OracleParse.AlterColumnContext ctx) {
        setStatement(ALTER_COLUMN, ctx);
        Column column = new Column();
        column.setName(identifier(ctx.columnName().identifier()));
        setDataType(column, ctx.dataType());
        model.getColumns().add(column);
        return model;
    }

    /**
     * COMMENT ON COLUMN [schema.]table.column IS ...: the table is the part before the column.
     */
    @Override
    public Object visitCommentOnColumn(OracleParse.CommentOnColumnContext ctx) {
        model.setStatement(COMMENT);
        List<OracleParse.IdentifierContext> names = ctx.identifier();
        model.setTableName(identifier(names.get(names.size() - 2)));
        Column column = new Column();
        column.setName(identifier(names.get(names.size() - 1)));
        if (ctx.STRING() != null) {
            column.setComment(toLiteral(unquoteString(ctx.STRING().getText())));
        } else {
            column.setComment(ctx.NULL().getText());
        }
        model.getColumns().add(column);
        return model;
    }

    private void setStatement(String statement, ParserRuleContext ctx) {
        if (model.getStatement() != null && !model.getStatement().equals(statement)) {
            throw new ParseCancellationException("ALTER TABLE mixes " + model.getStatement() + " and " + statement
                    + " at '" + sourceText(ctx) + "', only one kind of change per statement is supported");
        }
        model.setStatement(statement);
    }

    private void addColumnDefinitions(OracleParse.ColumnDefinitionContext single,
            OracleParse.ColumnDefinitionListContext list) {
        if (single != null) {
            model.getColumns().add(column(single));
            return;
        }
        for (OracleParse.ColumnDefinitionContext definition : list.columnDefinition()) {
            model.getColumns().add(column(definition));
        }
    }

    private Column column(OracleParse.ColumnDefinitionContext ctx) {
        Column column = new Column();
        column.setName(identifier(ctx.columnName().identifier()));
        if (ctx.dataType() != null) {
            setDataType(column, ctx.dataType());
        }
        for (OracleParse.ColumnAttributeContext attribute : ctx.columnAttribute()) {
            if (attribute instanceof OracleParse.NotNullAttributeContext) {
                column.setNullable(NOT_NULL);
            } else if (attribute instanceof OracleParse.NullAttributeContext) {
                column.setNullable(NULLABLE);
            } else if (attribute instanceof OracleParse.DefaultAttributeContext) {
                column.setDefaultValue(defaultValue(((OracleParse.DefaultAttributeContext) attribute).defaultValue()));
            } else if (attribute instanceof OracleParse.CommentAttributeContext) {
                String text = ((OracleParse.CommentAttributeContext) attribute).STRING().getText();
                column.setComment(toLiteral(unquoteString(text)));
            }
        }
        return column;
    }

    /**
     * The type name is its words in upper case joined by one space; precision and scale are the
     * first two arguments of the first argument list when they are integers. NUMBER, DECIMAL and
     * NUMERIC with a precision only have scale 0, as in both dialects.
     */
    private static void setDataType(Column column, OracleParse.DataTypeContext ctx) {
        StringBuilder type = new StringBuilder();
        for (TerminalNode word : ctx.ID()) {
            if (type.length() > 0) {
                type.append(' ');
            }
            type.append(word.getText().toUpperCase(Locale.ROOT));
        }
        column.setType(type.toString());
        if (ctx.typeArguments().isEmpty()) {
            return;
        }
        List<OracleParse.TypeArgumentContext> arguments = ctx.typeArguments(0).typeArgument();
        column.setPrecision(integerArgument(arguments.get(0)));
        if (arguments.size() > 1) {
            column.setScale(integerArgument(arguments.get(1)));
        } else if (column.getPrecision() != null && EXACT_NUMBER_TYPES.contains(column.getType())) {
            column.setScale("0");
        }
    }

    private static String integerArgument(OracleParse.TypeArgumentContext ctx) {
        if (ctx.INTEGER_LITERAL() == null) {
            return null;
        }
        return (ctx.MINUS() == null ? "" : "-") + ctx.INTEGER_LITERAL().getText();
    }

    /**
     * NULL gives no default; a string gives its text, a bit string its digits, a number its
     * digits with the sign; anything else (a function or an expression) its text as written.
     */
    private static String defaultValue(OracleParse.DefaultValueContext ctx) {
        if (ctx instanceof OracleParse.NullDefaultContext) {
            return null;
        }
        if (ctx instanceof OracleParse.StringDefaultContext) {
            return unquoteString(((OracleParse.StringDefaultContext) ctx).STRING().getText());
        }
        if (ctx instanceof OracleParse.BitDefaultContext) {
            String text = ((OracleParse.BitDefaultContext) ctx).BIT_STRING().getText();
            return text.substring(2, text.length() - 1);
        }
        if (ctx instanceof OracleParse.NumberDefaultContext) {
            return ctx.getText();
        }
        return sourceText(ctx);
    }

    private static String sourceText(ParserRuleContext ctx) {
        return ctx.start.getInputStream()
                .getText(Interval.of(ctx.start.getStartIndex(), ctx.stop.getStopIndex()));
    }

    private static String tableName(OracleParse.TableNameContext ctx) {
        List<OracleParse.IdentifierContext> names = ctx.identifier();
        return identifier(names.get(names.size() - 1));
    }

    /**
     * A quoted or backticked name loses its quotes and doubled quotes; a plain name is kept as
     * written.
     */
    private static String identifier(OracleParse.IdentifierContext ctx) {
        String text = ctx.getText();
        if (ctx.QUOTED_ID() != null) {
            return text.substring(1, text.length() - 1).replace("\"\"", "\"");
        }
        if (ctx.BACKTICK_ID() != null) {
            return text.substring(1, text.length() - 1).replace("``", "`");
        }
        return text;
    }

    /**
     * The text of a string literal: quotes removed, a doubled quote and the MySQL backslash
     * escapes resolved (\% and \_ keep their backslash).
     */
    private static String unquoteString(String literal) {
        String body = literal.substring(1, literal.length() - 1);
        StringBuilder text = new StringBuilder(body.length());
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '\'' && i + 1 < body.length() && body.charAt(i + 1) == '\'') {
                text.append('\'');
                i++;
            } else if (c == '\\' && i + 1 < body.length()) {
                i++;
                text.append(unescape(body.charAt(i)));
            } else {
                text.append(c);
            }
        }
        return text.toString();
    }

    private static String unescape(char c) {
        switch (c) {
            case '0':
                return "\0";
            case 'b':
                return "\b";
            case 'n':
                return "\n";
            case 'r':
                return "\r";
            case 't':
                return "\t";
            case 'Z':
                return "\u001A";
            case '%':
                return "\\%";
            case '_':
                return "\\_";
            default:
                return String.valueOf(c);
        }
    }

    /**
     * The text as a standard SQL string literal: in single quotes, each quote doubled.
     */
    private static String toLiteral(String text) {
        return "'" + text.replace("'", "''") + "'";
    }
}
