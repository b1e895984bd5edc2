package JaldeFen;

/**
 * One SQL command to run on a connection.
 */
public class QueryRequest {
    private DataSource connection;
    private String sql;

    /**
     * Only holds the pair; nothing here checks or runs the SQL.
     */
    public QueryRequest(DataSource connection, String sql) {
        this.connection = connection;
        this.sql = sql;
    }

    public DataSource getConnection() {
        return connection;
    }

    public String getSql() {
        return sql;
    }
}
