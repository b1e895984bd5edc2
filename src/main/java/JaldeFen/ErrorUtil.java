package JaldeFen;

public class ErrorUtil {
    /**
     * The message of an error, or its class name when it has none.
     */
    public static String describe(Throwable e) {
        // An empty message is returned as is; only null falls back to the class name.
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }
}
