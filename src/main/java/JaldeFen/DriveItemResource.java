/*
 * Holds one drive item's metadata as plain fields behind getters and setters, with times, paths
 * and hashes kept as text. Three hash strings are stored side by side, and getHash returns one of
 * them chosen by setHashAlgorithm.
 */
package JaldeFen;

/**
 * A file or folder of a drive, as loadItem and the listings fill it.
 */
public class DriveItemResource {
  /**
   * Starts at 0; nothing here ties it to type, so a file keeps whatever count is set.
   */
  private int childCount;
  private String clientCreatedTime = "";
  private String clientModifiedTime = "";
  private String crc32Hash = "";
  private String createdTime = "";
  private boolean deleted;
  private String description = "";
  private String driveId = "";
  private String eTag = "";
  private String id = "";
  /**
   * Empty until set; nothing here fills it from the name.
   */
  private String mimeType = "";
  private String modifiedTime = "";
  private String name = "";
  private String parentId = "";
  /**
   * parentPath and path are separate fields; neither is derived from the other or from name.
   */
  private String parentPath = "";
  private String path = "";
  private String quickXorHash = "";
  private String sha1Hash = "";
  private long size;
  /**
   * Starts at 0, so a fresh item reads as a file until setType(1).
   */
  private int type;
  private String webUrl = "";
  /**
   * Starts at 0, so getHash gives the CRC32 text until another algorithm is chosen.
   */
  private int hashAlgorithm;

  public int getChildCount() { return childCount; }
  public void setChildCount(int value) { childCount = value; }
  public String getClientCreatedTime() { return clientCreatedTime; }
  public void setClientCreatedTime(String value) { clientCreatedTime = value; }
  public String getClientModifiedTime() { return clientModifiedTime; }
  public void setClientModifiedTime(String value) { clientModifiedTime = value; }
  public String getCrc32Hash() { return crc32Hash; }
  public void setCrc32Hash(String value) { crc32Hash = value; }
  public String getCreatedTime() { return createdTime; }
  public void setCreatedTime(String value) { createdTime = value; }
  public boolean isDeleted() { return deleted; }
  /**
   * deleted is a flag set by the caller; nothing clears other fields when it is true.
   */
  public void setDeleted(boolean value) { deleted = value; }
  public String getDescription() { return description; }
  public void setDescription(String value) { description = value; }
  public String getDriveId() { return driveId; }
  public void setDriveId(String value) { driveId = value; }
  public String getETag() { return eTag; }
  public void setETag(String value) { eTag = value; }
  public String getId() { return id; }
  public void setId(String value) { id = value; }
  public String getMimeType() { return mimeType; }
  public void setMimeType(String value) { mimeType = value; }
  public String getModifiedTime() { return modifiedTime; }
  public void setModifiedTime(String value) { modifiedTime = value; }
  public String getName() { return name; }
  public void setName(String value) { name = value; }
  public String getParentId() { return parentId; }
  public void setParentId(String value) { parentId = value; }
  public String getParentPath() { return parentPath; }
  public void setParentPath(String value) { parentPath = value; }
  public String getPath() { return path; }
  public void setPath(String value) { path = value; }
  public String getQuickXorHash() { return quickXorHash; }
  public void setQuickXorHash(String value) { quickXorHash = value; }
  public String getSha1Hash() { return sha1Hash; }
  public void setSha1Hash(String value) { sha1Hash = value; }
  public long getSize() { return size; }
  public void setSize(long value) { size = value; }
  /** 0 file, 1 folder. */
  public int getType() { return type; }
  public void setType(int value) { type = value; }
  public String getWebUrl() { return webUrl; }
  public void setWebUrl(String value) { webUrl = value; }

  /**
   * Chooses the hash getHash gives: 0 CRC32, 1 SHA1, 2 QuickXorHash.
   */
  public void setHashAlgorithm(int value) { hashAlgorithm = value; }

  public String getHash() {
    // 0 gives crc32Hash and 1 gives sha1Hash; every other value, including 2 and out-of-range ones
    // like 7 or -1, gives quickXorHash.
    switch (hashAlgorithm) {
      case 0: return crc32Hash;
      case 1: return sha1Hash;
      default: return quickXorHash;
    }
  }
}
