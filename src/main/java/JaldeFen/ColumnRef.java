package JaldeFen;

/**
 * A column named in a statement, with its alias and, in a write, the value assigned to it.
 */
public class ColumnRef {
    private String name;
    private String alias;
    private ColumnAssignment assignment;

    public ColumnRef(String name, String alias, ColumnValue value) {
        this.name = name;
        this.alias = alias;
        // Always wraps the value, so getAssignment is never null even when the value is.
        this.assignment = new ColumnAssignment(value);
    }

    public String getName() {
        return name;
    }

    public boolean hasAlias() {
        // An empty alias still counts as present; only null means none.
        return alias != null;
    }

    public String getAlias() {
        return alias;
    }

    public ColumnAssignment getAssignment() {
        return assignment;
    }
}
