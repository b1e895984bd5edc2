package JaldeFen;

/**
 * A name with a value, such as a query parameter.
 */
public class NameValue {
  private String name;
  private String value;

  /**
   * Either may be null; only the value can change later.
   */
  public NameValue(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
