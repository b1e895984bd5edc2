package JaldeFen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A connection's temp tables, such as dog#TEMP for the rows of a bulk write and LastResultInfo
 * for its per-row results. Table names match ignoring case.
 */
public class TempStore {
    private HashMap<String, List<LinkedHashMap<String, String>>> tables = new HashMap<String, List<LinkedHashMap<String, String>>>();
    private String lastQueried;

    /**
     * Adds the rows of a row-mode writer to the named table, making the table if needed.
     */
    public void append(String table, ResponseWriter rows) {
        // Keys are lower-cased so table names match ignoring case.
        List<LinkedHashMap<String, String>> list = tables.computeIfAbsent(table.toLowerCase(), k -> new ArrayList<LinkedHashMap<String, String>>());
        List<Map.Entry<String, Integer>> columns = new ArrayList<Map.Entry<String, Integer>>(rows.getColumns().entrySet());
        // Sorted by column position so that each row keeps the writer's column order.
        columns.sort(Map.Entry.comparingByValue());

        for (Vector<String> values : rows.getRows()) {
            LinkedHashMap<String, String> row = new LinkedHashMap<String, String>();
            for (Map.Entry<String, Integer> column : columns)
                row.put(column.getKey(), column.getValue() < values.size() ? values.get(column.getValue()) : null);
            list.add(row);
        }
    }

    public RowIterator query(TableRef table) {
        // Remembered so release drops this table; an unknown name gives an empty iterator without
        // creating the table.
        lastQueried = table.getName().toLowerCase();
        return new RowIterator(tables.getOrDefault(lastQueried, new ArrayList<LinkedHashMap<String, String>>()));
    }

    /**
     * Drops the table that the last query read; the columns describe its key.
     */
    public void release(ColumnMeta[] columns) {
        // Only the table read last is dropped, and only once.
        if (lastQueried != null)
            tables.remove(lastQueried);
        lastQueried = null;
    }
}
