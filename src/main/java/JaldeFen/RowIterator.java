package JaldeFen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Walks the rows of a temp-store table; each row has its own columns.
 */
public class RowIterator {
    private List<LinkedHashMap<String, String>> rows;
    private int index = -1;

    public RowIterator(List<LinkedHashMap<String, String>> rows) {
        this.rows = rows;
    }

    public boolean next() {
        return ++index < rows.size();
    }

    public List<String> getColumnNames() {
        return new ArrayList<String>(rows.get(index).keySet());
    }

    public int indexOf(String column) {
        return getColumnNames().indexOf(column);
    }

    public boolean hasValue(int columnIndex) {
        return columnIndex >= 0 && getValue(columnIndex) != null;
    }

    public String getValue(int columnIndex) {
        return rows.get(index).get(getColumnNames().get(columnIndex));
    }
}
