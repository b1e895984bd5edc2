/*
 * Parses one SQL string with JSqlParser and classifies it as SELECT, INSERT, UPDATE, DELETE or
 * OTHER. Every kind is wrapped in a SqlStatement except a plain SELECT, which gets the SqlQuery
 * wrapper that getSelect casts back to; the insert, update and delete getters return the same
 * shared statement.
 */
package JaldeFen;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.update.Update;

/**
 * One SQL command, parsed with JSqlParser, and its type.
 */
public class ParsedCommand {
    private CommandType type;
    private SqlStatement statement;

    public static ParsedCommand parse(String sql) throws HarperDbException {
        Statement parsed;
        try {
            parsed = CCJSqlParserUtil.parse(sql);
        } catch (Exception e) {
            // Any parser failure becomes a DataConversionException that carries the cause's
            // description.
            throw new DataConversionException("Unable to parse the statement: " + ErrorUtil.describe(e));
        }

        ParsedCommand command = new ParsedCommand();
        // The general wrapper is set first and replaced only for a plain SELECT, so every other
        // kind keeps it.
        command.statement = new SqlStatement(parsed);
        if (parsed instanceof PlainSelect) {
            command.type = CommandType.SELECT;
            command.statement = new SqlQuery((PlainSelect) parsed);
        } else if (parsed instanceof Insert)
            command.type = CommandType.INSERT;
        else if (parsed instanceof Update)
            command.type = CommandType.UPDATE;
        else if (parsed instanceof Delete)
            command.type = CommandType.DELETE;
        else
            command.type = CommandType.OTHER;
        return command;
    }

    public CommandType getType() {
        return type;
    }

    public SqlStatement getStatement() {
        return statement;
    }

    public SqlQuery getSelect() {
        // Throws ClassCastException unless the command is a SELECT.
        return (SqlQuery) statement;
    }

    public SqlStatement getInsert() {
        return statement;
    }

    public SqlStatement getUpdate() {
        return statement;
    }

    public SqlStatement getDelete() {
        return statement;
    }
}
