package JaldeFen;

/**
 * An error from HarperDB or from turning a statement into a request; the code names its kind
 * (RecordExists, InvalidStatement, or the HTTP status of a refused request).
 */
public class HarperDbException extends Exception {
    /**
     * The kind of error, set once by a constructor and returned by getCode as given, null
     * included.
     */
    private String code;

    public HarperDbException(String code, String message) {
        super(message);
        this.code = code;
    }

    public HarperDbException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
