/*
 * Checked exception that wraps a cause and takes over its message.
 */
package JaldeFen;

public class CryptoException extends Exception {
	public CryptoException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
