package JaldeFen;

/**
 * An error reading or decoding an archive; the code tells its kind (105 no password, 250 unsupported method).
 */
public class ArchiveException extends RuntimeException {
	/**
	 * Stays 0 when no code is given.
	 */
	private int code;

	public ArchiveException(String message) {
		super(message);
	}

	public ArchiveException(int code, String message) {
		super(message);
		this.code = code;
	}

	public ArchiveException(Throwable cause) {
		// The message is the cause's message and may be null.
		super(cause.getMessage(), cause);
	}

	public int getCode() {
		return code;
	}
}
