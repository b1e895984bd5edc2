package JaldeFen;

import net.sf.jsqlparser.statement.Statement;

/**
 * Writes a statement as the SQL text HarperDB takes.
 */
public class SqlDialect {
    public String render(Statement statement) {
        // The parser's own printed form of the statement, with no rewriting.
        return statement.toString();
    }
}
