/*
 * Describes one column by name, java.sql.Types code and size, plus a map of extra named
 * properties.
 */
package JaldeFen;

import java.util.HashMap;

/**
 * A column's name, java.sql.Types type, size and extra properties (IsArray, other:xpath).
 */
public class ColumnMeta {
    private String name;
    private int type;
    private int size;
    private HashMap<String, String> properties = new HashMap<String, String>();

    public ColumnMeta(String name, int type, int size) {
        this.name = name;
        this.type = type;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    /**
     * Gives null for any property name not in the map; this class itself puts no entries in.
     */
    public String getProperty(String name) {
        return properties.get(name);
    }
}
