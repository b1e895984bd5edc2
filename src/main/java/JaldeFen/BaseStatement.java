package JaldeFen;

import java.util.List;
import java.util.Map;

/**
 * A statement that runs one SQL command on a connection; prepare parses the command and takes the
 * connection's properties.
 */
public abstract class BaseStatement {
    protected ParsedCommand command;
    protected DataSource connection;
    protected ResponseWriter properties;
    protected ResultFactory factory;

    public abstract String getFormat();

    public abstract void execute(QueryRequest request) throws HarperDbException;

    /**
     * Must run before getResults, because factory stays null until it is set here.
     */
    protected void prepare(QueryRequest request) throws HarperDbException {
        command = ParsedCommand.parse(request.getSql());
        connection = request.getConnection();
        // Each call makes a fresh writer and factory, so the results of an earlier execute are
        // dropped.
        properties = new ResponseWriter();
        for (Map.Entry<String, String> p : connection.getProperties().entrySet())
            properties.set(p.getKey(), p.getValue());
        factory = new ResultFactory(connection);
    }

    /**
     * The items the last execute wrote: a row each for a SELECT, the affected rows and Id for a
     * write.
     */
    public List<ResponseWriter> getResults() {
        return factory.getItems();
    }
}
