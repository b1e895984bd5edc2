/*
 * Walks a list of rows one at a time, each row a map from column name to text value in insertion
 * order. Call next() and get true before reading names or values, since the column list is rebuilt
 * from the current row's keys on each step.
 */
package JaldeFen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Walks the rows of a temp-store table; each row has its own columns.
 */
public class RowIterator {
    private List<LinkedHashMap<String, String>> rows;
    /**
     * Starts before the first row, so the first next() moves to row 0.
     */
    private int index = -1;
    private List<String> columns;

    public RowIterator(List<LinkedHashMap<String, String>> rows) {
        this.rows = rows;
    }

    public boolean next() {
        boolean more = ++index < rows.size();
        // Past the last row the column list becomes null.
        columns = more ? new ArrayList<String>(rows.get(index).keySet()) : null;
        return more;
    }

    public List<String> getColumnNames() {
        return columns;
    }

    public int indexOf(String column) {
        return columns.indexOf(column);
    }

    public boolean hasValue(int columnIndex) {
        // A negative index, such as indexOf's -1 for an absent column, gives false without a
        // lookup.
        return columnIndex >= 0 && getValue(columnIndex) != null;
    }

    public String getValue(int columnIndex) {
        return rows.get(index).get(columns.get(columnIndex));
    }
}
