/*
 * Converts a value to int: a Number is truncated by intValue, text must parse or a
 * NumberFormatException is thrown, and anything else gives the default.
 */
package JaldeFen;

public class TypeConverter {
	public static int toInt(Object value, int defaultValue) {
		if (value instanceof Number)
			return ((Number)value).intValue();
		if (value instanceof String)
			return Integer.parseInt(((String)value).trim());
		return defaultValue;
	}
}
