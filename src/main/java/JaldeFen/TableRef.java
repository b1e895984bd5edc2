package JaldeFen;

import net.sf.jsqlparser.schema.Table;

/**
 * A table named in a statement: schema, name and alias.
 */
public class TableRef {
    private String schema;
    private String name;
    private String alias;

    /**
     * Built from a bare name, the schema and alias stay null.
     */
    public TableRef(String name) {
        this.name = name;
    }

    public TableRef(Table table) {
        this.schema = table.getSchemaName();
        this.name = table.getName();
        // The alias stays null when absent; getAlias falls back to the name.
        this.alias = table.getAlias() == null ? null : table.getAlias().getName();
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    /**
     * The alias, or the name when the table has none.
     */
    public String getAlias() {
        return alias == null ? name : alias;
    }
}
