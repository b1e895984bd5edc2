package JaldeFen;

/**
 * The Box account's limits, as far as a request has read them.
 */
public class AccountInfo
{
  /**
   * Starts at 0, and clear sets it back to that same value.
   */
  private long maxFileSize;

  public void clear()
  {
    maxFileSize = 0;
  }

  public long getMaxFileSize()
  {
    return maxFileSize;
  }
}
