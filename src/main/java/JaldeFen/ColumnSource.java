package JaldeFen;

/**
 * Where a ColumnSpec takes its value, scale and precision from; handed in by the caller.
 */
public interface ColumnSource {
    DataValue getValue();

    /**
     * Scale and precision come from the caller, not from the value.
     */
    short getScale();

    short getPrecision();
}
