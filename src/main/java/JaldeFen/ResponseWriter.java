/*
 * Keeps named values in insertion order, each name holding a list so that repeated adds
 * accumulate. Row mode adds a map of column positions and a list of rows, and toString prints
 * either the rows or the values depending on the flag. The getters hand out the live collections.
 */
package JaldeFen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A bag of named values, each name holding one or more values in order; in row mode it also holds
 * rows under named columns.
 */
public class ResponseWriter {
    private LinkedHashMap<String, ArrayList<String>> values = new LinkedHashMap<String, ArrayList<String>>();
    private HashMap<String, Integer> columns = new LinkedHashMap<String, Integer>();
    private List<Vector<String>> rows = new ArrayList<Vector<String>>();
    private boolean rowMode = false;

    /**
     * The first value under the name, or null.
     */
    public String get(String name) {
        return count(name) > 0 ? values.get(name).get(0) : null;
    }

    /**
     * The name must hold at least index + 1 values; otherwise this throws.
     */
    public String get(String name, int index) {
        return values.get(name).get(index);
    }

    public int count(String name) {
        return values.containsKey(name) ? values.get(name).size() : 0;
    }

    public void add(String name, String value) {
        values.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
    }

    public void set(String name, String value) {
        // Removing first drops all earlier values and moves the name to the end of the insertion
        // order.
        values.remove(name);
        add(name, value);
    }

    public Map<String, ArrayList<String>> getValues() {
        return values;
    }

    public void addColumn(String name) {
        // Positions follow the order of adding: the first column gets 0 and the second gets 1.
        // Adding a name again overwrites its position with the current size.
        columns.put(name, columns.size());
    }

    public void setRowMode(boolean value) {
        rowMode = value;
    }

    public void setColumns(HashMap<String, Integer> columns) {
        this.columns = columns;
    }

    public HashMap<String, Integer> getColumns() {
        return columns;
    }

    public void addRow(Vector<String> row) {
        rows.add(row);
    }

    public List<Vector<String>> getRows() {
        return rows;
    }

    @Override
    public String toString() {
        return rowMode ? rows.toString() : values.toString();
    }
}
