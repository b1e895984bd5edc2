package JaldeFen;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends a statement's request to the server, hands each response item to the statement, and
 * keeps the output items that the statement writes.
 */
public class ResultFactory {
    private DataSource connection;
    private ResponseWriter current = new ResponseWriter();
    private List<ResponseWriter> items = new ArrayList<ResponseWriter>();

    public ResultFactory(DataSource connection) {
        this.connection = connection;
    }

    public void run(ResultFormatter formatter, ResponseWriter properties, ResultProcessor processor) throws HarperDbException {
        // The request body is the first value under "requestdata".
        String response = connection.send(properties.get("requestdata"));

        for (ResponseWriter item : formatter.format(response, properties)) {
            // While the processor runs, setAttribute writes into this response item.
            current = item;
            processor.processResult(item);
        }
    }

    public ResponseWriter createItem() {
        return new ResponseWriter();
    }

    public void setAttribute(String name, String value) {
        current.set(name, value);
    }

    /**
     * Adds the current item to the output and starts a new one.
     */
    public void writeItem() {
        // After this, setAttribute goes to a fresh item, not to the response item still being
        // processed.
        items.add(current);
        current = new ResponseWriter();
    }

    public List<ResponseWriter> getItems() {
        return items;
    }
}
