/*
 * Parses a setting once in the constructor into a trimmed name, a raw value and an optional index.
 * The accessors only read these three fields, so a selector never changes once built.
 */
package JaldeFen;

/**
 * A setting as config takes it: "Name=Value" sets it, "Name" or "Name[i]" asks for it.
 * matches/is, isQuery/isGet, getString/stringValue, getInt/intValue, getBoolean/boolValue and
 * getIndex/index are the same members under the names their callers use.
 */
public class JsonSelector {
  private String name;
  private String value;
  private int index = -1;

  public JsonSelector(String setting) {
    int eq = setting.indexOf('=');
    name = (eq >= 0 ? setting.substring(0, eq) : setting).trim();
    // With no "=" the value stays null, and that null is what marks a query; "Name=" gives an
    // empty, non-null value and so counts as setting the value.
    value = (eq >= 0 ? setting.substring(eq + 1) : null);
    int bracket = name.indexOf('[');
    if (bracket >= 0 && name.endsWith("]")) {
      // Example: "Items[ 3 ]=x" gives name "Items", index 3 and value "x"; without a bracket the
      // index stays -1.
      index = Integer.parseInt(name.substring(bracket + 1, name.length() - 1).trim());
      name = name.substring(0, bracket);
    }
  }

  public boolean matches(String settingName) {
    return name.equalsIgnoreCase(settingName);
  }

  public boolean is(String settingName) {
    return matches(settingName);
  }

  public boolean isQuery() {
    return value == null;
  }

  public boolean isGet() {
    return isQuery();
  }

  public String getRawValue() {
    return value;
  }

  public String getString() {
    return value == null ? "" : value.trim();
  }

  public String stringValue() {
    return getString();
  }

  public int getInt() {
    try {
      return Integer.parseInt(getString());
    }
    catch (NumberFormatException e) {
      throw new ServiceException(201, "Invalid value for " + name + ": " + value);
    }
  }

  public int intValue() {
    return getInt();
  }

  public boolean getBoolean() {
    // Accepts "true" in any case, or "1"; anything else is false, including a query's empty
    // string.
    return getString().equalsIgnoreCase("true") || getString().equals("1");
  }

  public boolean boolValue() {
    return getBoolean();
  }

  public int getIndex() {
    return index;
  }

  public int index() {
    return getIndex();
  }

  public String getName() {
    return name;
  }
}
