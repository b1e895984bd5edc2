/*
 * Keeps the SQL text of the last statement passed to build, rendered by the dialect from its
 * parsed form. getSql returns null until build has run.
 */
package JaldeFen;

import java.util.Hashtable;

/**
 * Builds the SQL text sent to the server for a statement.
 */
public class SqlBuilder {
    private SqlDialect dialect;
    private Hashtable tables;
    private ResultFactory factory;
    private boolean flatten;
    private String sql;

    public SqlBuilder(SqlDialect dialect, Hashtable tables, ResultFactory factory, boolean flatten) {
        this.dialect = dialect;
        this.tables = tables;
        this.factory = factory;
        this.flatten = flatten;
    }

    public void build(SqlStatement statement) {
        sql = dialect.render(statement.getParsed());
    }

    public String getSql() {
        return sql;
    }
}
