package JaldeFen;

/**
 * How JsonBuilder writes a value.
 */
public class JsonValueType {
    /**
     * Plain ints: JsonBuilder writes any value not listed here as a string.
     */
    public static final int STRING = 0;
    public static final int NUMBER = 1;
    public static final int BOOLEAN = 2;
    public static final int NULL = 3;
}
