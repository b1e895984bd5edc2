package JaldeFen;

/**
 * A statement, value or response that cannot be turned into what HarperDB or the caller needs.
 */
public class DataConversionException extends HarperDbException {
    public DataConversionException(String message) {
        // The empty first argument is the code, so these errors carry none.
        super("", message);
    }

    public DataConversionException(Throwable cause) {
        // Falls back to the cause's class name when it has no message.
        super("", ErrorUtil.describe(cause), cause);
    }
}
