/*
 * Holds one drive's id, name, type, owner and quota figures as plain fields behind getters and
 * setters, with no checks or conversion. Text fields start empty and numbers at 0.
 */
package JaldeFen;

/**
 * A OneDrive or SharePoint drive, as loadDrive and listDrives fill it.
 */
public class DriveEntry {
  private String id = "";
  private String name = "";
  private String description = "";
  /**
   * Starts at 0, which the getter's codes read as personal; any int is stored as given.
   */
  private int driveType;
  /**
   * ownerId and ownerName are set separately; neither is looked up from the other.
   */
  private String ownerId = "";
  private String ownerName = "";
  /**
   * The quota figures are independent: nothing here derives remaining from total and used or
   * checks that they add up.
   */
  private long quotaDeleted;
  private long quotaRemaining;
  /**
   * Starts at 0, read as normal per the getter's codes.
   */
  private int quotaState;
  private long quotaTotal;
  private long quotaUsed;

  public String getId() { return id; }
  public void setId(String value) { id = value; }
  public String getName() { return name; }
  public void setName(String value) { name = value; }
  public String getDescription() { return description; }
  public void setDescription(String value) { description = value; }
  /** 0 personal, 1 business, 2 documentLibrary. */
  public int getDriveType() { return driveType; }
  public void setDriveType(int value) { driveType = value; }
  public String getOwnerId() { return ownerId; }
  public void setOwnerId(String value) { ownerId = value; }
  public String getOwnerName() { return ownerName; }
  public void setOwnerName(String value) { ownerName = value; }
  public long getQuotaDeleted() { return quotaDeleted; }
  public void setQuotaDeleted(long value) { quotaDeleted = value; }
  public long getQuotaRemaining() { return quotaRemaining; }
  public void setQuotaRemaining(long value) { quotaRemaining = value; }
  /** 0 normal, 1 nearing, 2 critical, 3 exceeded. */
  public int getQuotaState() { return quotaState; }
  public void setQuotaState(int value) { quotaState = value; }
  public long getQuotaTotal() { return quotaTotal; }
  public void setQuotaTotal(long value) { quotaTotal = value; }
  public long getQuotaUsed() { return quotaUsed; }
  public void setQuotaUsed(long value) { quotaUsed = value; }
}
