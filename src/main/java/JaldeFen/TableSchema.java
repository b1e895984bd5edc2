/*
 * Holds one table's columns in the order they were added plus the name of its hash column. Every
 * lookup by name goes through indexOf's case-insensitive scan, and the name-based getters throw
 * when no column matches.
 */
package JaldeFen;

import java.util.ArrayList;
import java.util.List;

/**
 * A HarperDB table's columns and its hash column; column names match ignoring case.
 */
public class TableSchema {
    private String name;
    private String hashColumn;
    private List<ColumnMeta> columns = new ArrayList<ColumnMeta>();

    public TableSchema(String name, String hashColumn) {
        this.name = name;
        this.hashColumn = hashColumn;
    }

    public void addColumn(ColumnMeta column) {
        columns.add(column);
    }

    public int getColumnCount() {
        return columns.size();
    }

    public int indexOf(String column) {
        // Linear scan; with names differing only by case, the first added wins, and -1 means
        // absent.
        for (int i = 0; i < columns.size(); i++)
            if (columns.get(i).getName().equalsIgnoreCase(column))
                return i;
        return -1;
    }

    public boolean hasColumn(String column) {
        return indexOf(column) >= 0;
    }

    public ColumnMeta getColumn(int index) {
        return columns.get(index);
    }

    public ColumnMeta getColumn(String column) throws HarperDbException {
        int i = indexOf(column);
        // The exception's first argument is empty; only the message names the column and table.
        if (i < 0)
            throw new HarperDbException("", "Invalid column name '" + column + "' in table '" + name + "'.");
        return columns.get(i);
    }

    /**
     * The JSON field name of a column: its name as the table holds it.
     */
    public String getFieldName(int index) {
        // Returns the stored spelling, so a lookup of "id" on a column stored as "ID" yields "ID".
        return columns.get(index).getName();
    }

    public String getFieldName(String column) throws HarperDbException {
        return getColumn(column).getName();
    }

    public int getColumnType(String column) throws HarperDbException {
        return getColumn(column).getType();
    }

    public boolean isHashColumn(String column) {
        // A null name never matches, even when the table has no hash column.
        return column != null && column.equalsIgnoreCase(hashColumn);
    }
}
