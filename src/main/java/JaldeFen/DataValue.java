package JaldeFen;

/**
 * A column value, handed in by the caller.
 */
public interface DataValue {
    /**
     * What a copy shares with the original is up to each implementation.
     */
    DataValue copy();
}
