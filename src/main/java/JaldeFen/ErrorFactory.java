/*
 * Builds the exceptions that functions throw; localize returns its message unchanged.
 */
package JaldeFen;

import java.text.MessageFormat;

/**
 * Makes the exceptions that functions throw.
 */
public class ErrorFactory {
	public static Exception create(String category, String message, Object[] args) {
		// Category, a colon, then the MessageFormat text: ("Arg", "bad {0}", {"x"}) gives "Arg:
		// bad x".
		return new IllegalArgumentException(category + ": " + MessageFormat.format(message, args));
	}

	public static String localize(String message) {
		return message;
	}
}
