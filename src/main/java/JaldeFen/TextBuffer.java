package JaldeFen;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * A changeable text. getValue/setValue and getText/setText are the same text; the raw forms too.
 */
public class TextBuffer {
  private StringBuilder text = new StringBuilder();

  public void clear() {
    text.setLength(0);
  }

  public String getValue() {
    return text.toString();
  }

  public void setValue(String value) {
    clear();
    append(value);
  }

  public String getText() {
    return getValue();
  }

  public void setText(String value) {
    setValue(value);
  }

  public String getRaw() {
    return getValue();
  }

  public void setRaw(String value) {
    setValue(value);
  }

  public void appendRaw(String value) {
    append(value);
  }

  /**
   * Sets the raw form, which is the text itself: the value is kept as given.
   */
  public void setEncoded(String value) {
    setValue(value);
  }

  public int length() {
    return text.length();
  }

  public int size() {
    return length();
  }

  /**
   * The character at index, or 0 past the end.
   */
  public char charAt(int index) {
    // Past the end gives 0 instead of throwing; a negative index still throws.
    return index < text.length() ? text.charAt(index) : 0;
  }

  public void append(String value) {
    // Null is ignored, so setValue(null) leaves the text empty.
    if (value != null) {
      text.append(value);
    }
  }

  public void appendChar(char c) {
    text.append(c);
  }

  public void appendNumber(long n) {
    text.append(n);
  }

  public void appendInt(int n) {
    text.append(n);
  }

  public void appendLong(long n) {
    text.append(n);
  }

  /**
   * Appends the text URL-encoded: every byte but letters, digits, "-._~" and '/' becomes %XX.
   */
  public void appendEncoded(String value) {
    text.append(urlEncode(value));
  }

  public void appendUrlEncoded(String value) {
    appendEncoded(value);
  }

  /**
   * URL-encodes the text in place.
   */
  public void encode() {
    setValue(urlEncode(getValue()));
  }

  public static String urlEncode(String value) {
    StringBuilder sb = new StringBuilder();
    // Encodes UTF-8 bytes, so one non-ASCII character becomes several groups: "é" gives "%C3%A9".
    for (byte b : (value == null ? "" : value).getBytes(StandardCharsets.UTF_8)) {
      // Masked so bytes 0x80-0xFF do not turn into negative or wide char values.
      char c = (char)(b & 0xFF);
      // '/' is kept as is; a space becomes %20, never '+'.
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~/".indexOf(c) >= 0) {
        sb.append(c);
      }
      else {
        sb.append('%').append(String.format("%02X", b & 0xFF));
      }
    }
    return sb.toString();
  }

  public void urlDecode() {
    // A '+' becomes %2B first so it survives as a plus; URLDecoder would otherwise turn it into a
    // space.
    setValue(URLDecoder.decode(getValue().replace("+", "%2B"), StandardCharsets.UTF_8));
  }

  /**
   * Sets the text from a format; "%lld" and "%ld" are taken as "%d".
   */
  public void format(String format, Object... args) {
    clear();
    appendFormat(format, args);
  }

  public void appendFormat(String format, Object... args) {
    // C-style length modifiers are dropped because Java's formatter rejects them.
    append(String.format(format.replace("%lld", "%d").replace("%ld", "%d"), args));
  }

  public boolean contains(String value) {
    return text.indexOf(value) >= 0;
  }

  public boolean startsWith(String value) {
    return getValue().startsWith(value);
  }

  public boolean endsWith(String value) {
    return getValue().endsWith(value);
  }

  public int indexOf(char c) {
    return text.indexOf(String.valueOf(c));
  }

  public int lastIndexOf(char c) {
    return text.lastIndexOf(String.valueOf(c));
  }

  /**
   * Keeps the characters from start up to, not including, end.
   */
  public void keepRange(int start, int end) {
    // Throws if start or end is out of range, or if start > end.
    setValue(text.substring(start, end));
  }

  public String substringFrom(int start) {
    return text.substring(start);
  }

  public void deleteLeading(int count) {
    // A count beyond the length clears the whole text.
    text.delete(0, count);
  }

  public boolean isEqualTo(String value) {
    return getValue().equals(value);
  }

  public boolean isEqualIgnoreCase(String value) {
    return getValue().equalsIgnoreCase(value);
  }

  public boolean textEquals(String value) {
    return isEqualTo(value);
  }

  public boolean textEqualsIgnoreCase(String value) {
    return isEqualIgnoreCase(value);
  }

  public void toLowerCase() {
    setValue(getValue().toLowerCase());
  }

  public void trim() {
    setValue(getValue().trim());
  }

  /**
   * Trims the text; a URL keeps its form otherwise.
   */
  public void normalize() {
    trim();
  }

  public void replace(String from, String to) {
    setValue(getValue().replace(from, to));
  }

  public long toLong() {
    // Surrounding spaces are allowed; any other non-digit text throws NumberFormatException.
    return Long.parseLong(getValue().trim());
  }

  @Override
  public String toString() {
    return getValue();
  }
}
