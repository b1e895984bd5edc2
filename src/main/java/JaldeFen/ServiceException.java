package JaldeFen;

/**
 * An error of a service request; the code tells its kind (600 server error, 603 not authorized,
 * 604 missing argument, 605 invalid index, and so on).
 */
public class ServiceException extends RuntimeException {
  /**
   * The kind of error, as listed above; the tests assert on this value.
   */
  private int code;

  public ServiceException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
