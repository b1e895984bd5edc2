/*
 * Static text helpers: null-safe comparisons, lenient conversions that fall back to a default,
 * splitting, ISO date parsing and a check for URL-unsafe characters.
 */
package JaldeFen;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean contains(String s, String part, boolean ignoreCase) {
        if (s == null || part == null)
            return false;
        return ignoreCase ? s.toLowerCase().contains(part.toLowerCase()) : s.contains(part);
    }

    public static boolean toBoolean(String s, boolean defaultValue) {
        // Boolean.parseBoolean is true only for "true" in any case, so non-empty text like "yes"
        // gives false rather than the default.
        return isEmpty(s) ? defaultValue : Boolean.parseBoolean(s.trim());
    }

    public static int toInt(String s, int defaultValue) {
        try {
            // Null, blank, decimal or out-of-range text all fall into the catch and return the
            // default; " 12 " gives 12.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String toText(int value) {
        return String.valueOf(value);
    }

    public static boolean isNumeric(String s) {
        try {
            // BigDecimal accepts forms such as "-0.5" and "1e3"; null fails with an exception and
            // so gives false.
            new BigDecimal(s.trim());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Splits on the separator, leaving out empty pieces, so an empty text gives no pieces.
     */
    public static String[] split(String s, String separator) {
        ArrayList<String> parts = new ArrayList<String>();
        if (s != null) {
            // Quoting makes the separator literal, so split("a,,b ,", ",") gives ["a", "b"].
            for (String part : s.split(java.util.regex.Pattern.quote(separator))) {
                if (part.trim().length() > 0)
                    parts.add(part.trim());
            }
        }
        return parts.toArray(new String[0]);
    }

    /**
     * Parses a date, a time or a date-time in ISO form; the format spec is not used yet.
     */
    public static Object parseDate(String s, DateFormatSpec format) throws DataConversionException {
        // Null becomes empty text, which every parser rejects, ending in the exception.
        String text = s == null ? "" : s.trim();
        try {
            // Tries the most specific form first: text with an offset, then date-time, then date
            // alone, then time alone.
            return OffsetDateTime.parse(text);
        } catch (Exception e) {
        }
        try {
            // A space between date and time is changed to 'T' so the SQL-style form parses too.
            return LocalDateTime.parse(text.replace(' ', 'T'));
        } catch (Exception e) {
        }
        try {
            return LocalDate.parse(text);
        } catch (Exception e) {
        }
        try {
            return LocalTime.parse(text);
        } catch (Exception e) {
            throw new DataConversionException("Not a date: " + s);
        }
    }

    /**
     * True if the text holds a character that a URL must carry encoded.
     */
    public static boolean needsEncoding(String s) {
        // A space or non-ASCII character changes under encoding, but '/' is kept by urlEncode, so
        // a plain path needs none.
        return s != null && !TextBuffer.urlEncode(s).equals(s);
    }

    public static String getErrorMessage(Exception e) {
        return ErrorUtil.describe(e);
    }
}
