package JaldeFen;

/**
 * A query parameter of a request URL; the same thing as a NameValue.
 */
public class QueryParam extends NameValue {
  /**
   * Adds nothing to NameValue; the type only names what the pair is for.
   */
  public QueryParam(String name, String value) {
    super(name, value);
  }
}
