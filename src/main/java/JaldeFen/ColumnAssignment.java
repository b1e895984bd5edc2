package JaldeFen;

/**
 * The value a write assigns to a column, if it assigns one.
 */
public class ColumnAssignment {
    private ColumnValue value;

    public ColumnAssignment(ColumnValue value) {
        this.value = value;
    }

    public boolean hasValue() {
        // False only when the value passed in was null.
        return value != null;
    }

    public ColumnValue getValue() {
        return value;
    }
}
