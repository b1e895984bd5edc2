/*
 * Holds one column's value with its scale and precision, either empty or filled from a
 * ColumnSource; copy needs a non-null value, which it copies through value.copy.
 */
package JaldeFen;

class ColumnSpec {
    public DataValue value;
    public short scale;
    public short precision;

    public ColumnSpec() {
    }

    public ColumnSpec(ColumnSource source) {
        value = source.getValue();
        scale = source.getScale();
        precision = source.getPrecision();
    }

    public ColumnSpec copy() {
        ColumnSpec s = new ColumnSpec();
        s.scale = scale;
        s.precision = precision;
        s.value = value.copy();

        return s;
    }
}
