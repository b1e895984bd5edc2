/*
 * Holds one Box file's or folder's metadata as plain fields behind getters and setters, with
 * timestamps, users and tags kept as text exactly as set. copyFrom overwrites every field from
 * another instance, so one object can be refreshed in place. Nothing here checks or converts
 * values: the int codes documented on their getters are stored as given.
 */
package JaldeFen;

/**
 * A Box file (type 0) or folder (type 1); ids carry "f:" or "d:" in front.
 */
public class BoxResource
{
  /**
   * String fields start as empty text rather than null, so a fresh object's getters give ""; a
   * setter given null does store null.
   */
  private String contentCreatedAt = "";
  private String contentModifiedAt = "";
  private String createdAt = "";
  private String createdBy = "";
  private String description = "";
  private String etag = "";
  private String expiresAt = "";
  /**
   * setId stores the id as given; no code here adds or checks the "f:" or "d:" prefix.
   */
  private String id = "";
  private String modifiedAt = "";
  private String modifiedBy = "";
  private String name = "";
  private String ownedBy = "";
  private String parentId = "";
  private String purgedAt = "";
  private String sha1 = "";
  /**
   * Starts at 0, which the getter's codes read as open access.
   */
  private int sharedLinkAccess;
  private boolean sharedLinkCanDownload;
  private String sharedLinkDownloadUrl = "";
  private boolean sharedLinkPasswordEnabled;
  private String sharedLinkUnsharedAt = "";
  private String sharedLinkUrl = "";
  private long size;
  /**
   * Starts at 0, read as unknown per the getter's codes.
   */
  private int syncState;
  private String tags = "";
  private boolean trashed;
  private String trashedAt = "";
  /**
   * Starts at 0, so a fresh resource reads as a file until setType(1) is called.
   */
  private int type;
  private String versionId = "";

  /**
   * Copies all 28 fields one by one, sharing the string references rather than duplicating them. A
   * field added to the class must be added here too, or a copy will keep the target's old value.
   */
  public void copyFrom(BoxResource r)
  {
    contentCreatedAt = r.contentCreatedAt; contentModifiedAt = r.contentModifiedAt; createdAt = r.createdAt;
    createdBy = r.createdBy; description = r.description; etag = r.etag; expiresAt = r.expiresAt; id = r.id;
    modifiedAt = r.modifiedAt; modifiedBy = r.modifiedBy; name = r.name; ownedBy = r.ownedBy; parentId = r.parentId;
    purgedAt = r.purgedAt; sha1 = r.sha1; sharedLinkAccess = r.sharedLinkAccess; sharedLinkCanDownload = r.sharedLinkCanDownload;
    sharedLinkDownloadUrl = r.sharedLinkDownloadUrl; sharedLinkPasswordEnabled = r.sharedLinkPasswordEnabled;
    sharedLinkUnsharedAt = r.sharedLinkUnsharedAt; sharedLinkUrl = r.sharedLinkUrl; size = r.size; syncState = r.syncState;
    tags = r.tags; trashed = r.trashed; trashedAt = r.trashedAt; type = r.type; versionId = r.versionId;
  }

  public String getContentCreatedAt() { return contentCreatedAt; }
  public void setContentCreatedAt(String v) { contentCreatedAt = v; }
  public String getContentModifiedAt() { return contentModifiedAt; }
  public void setContentModifiedAt(String v) { contentModifiedAt = v; }
  public String getCreatedAt() { return createdAt; }
  public void setCreatedAt(String v) { createdAt = v; }
  public String getCreatedBy() { return createdBy; }
  public void setCreatedBy(String v) { createdBy = v; }
  public String getDescription() { return description; }
  public void setDescription(String v) { description = v; }
  public String getEtag() { return etag; }
  public void setEtag(String v) { etag = v; }
  public String getExpiresAt() { return expiresAt; }
  public void setExpiresAt(String v) { expiresAt = v; }
  public String getId() { return id; }
  public void setId(String v) { id = v; }
  public String getModifiedAt() { return modifiedAt; }
  public void setModifiedAt(String v) { modifiedAt = v; }
  public String getModifiedBy() { return modifiedBy; }
  public void setModifiedBy(String v) { modifiedBy = v; }
  public String getName() { return name; }
  public void setName(String v) { name = v; }
  public String getOwnedBy() { return ownedBy; }
  public void setOwnedBy(String v) { ownedBy = v; }
  public String getParentId() { return parentId; }
  public void setParentId(String v) { parentId = v; }
  public String getPurgedAt() { return purgedAt; }
  public void setPurgedAt(String v) { purgedAt = v; }
  public String getSha1() { return sha1; }
  public void setSha1(String v) { sha1 = v; }
  /** 0 open, 1 company, 2 collaborators. */
  public int getSharedLinkAccess() { return sharedLinkAccess; }
  /**
   * Any int is stored; values outside 0 to 2 are kept unchanged.
   */
  public void setSharedLinkAccess(int v) { sharedLinkAccess = v; }
  public boolean getSharedLinkCanDownload() { return sharedLinkCanDownload; }
  public void setSharedLinkCanDownload(boolean v) { sharedLinkCanDownload = v; }
  public String getSharedLinkDownloadUrl() { return sharedLinkDownloadUrl; }
  public void setSharedLinkDownloadUrl(String v) { sharedLinkDownloadUrl = v; }
  public boolean getSharedLinkPasswordEnabled() { return sharedLinkPasswordEnabled; }
  public void setSharedLinkPasswordEnabled(boolean v) { sharedLinkPasswordEnabled = v; }
  public String getSharedLinkUnsharedAt() { return sharedLinkUnsharedAt; }
  public void setSharedLinkUnsharedAt(String v) { sharedLinkUnsharedAt = v; }
  public String getSharedLinkUrl() { return sharedLinkUrl; }
  public void setSharedLinkUrl(String v) { sharedLinkUrl = v; }
  public long getSize() { return size; }
  public void setSize(long v) { size = v; }
  /** 0 unknown, 1 synced, 2 not synced, 3 partially synced. */
  public int getSyncState() { return syncState; }
  public void setSyncState(int v) { syncState = v; }
  /** Comma-separated. */
  public String getTags() { return tags; }
  /**
   * Takes the whole comma-separated text; nothing splits, trims or drops duplicates.
   */
  public void setTags(String v) { tags = v; }
  /**
   * trashed and trashedAt are set independently; setting one does not change the other.
   */
  public boolean isTrashed() { return trashed; }
  public void setTrashed(boolean v) { trashed = v; }
  public String getTrashedAt() { return trashedAt; }
  public void setTrashedAt(String v) { trashedAt = v; }
  /** 0 file, 1 folder. */
  public int getType() { return type; }
  /**
   * Stores any int; getType gives it back unchanged, even outside 0 and 1.
   */
  public void setType(int v) { type = v; }
  public String getVersionId() { return versionId; }
  public void setVersionId(String v) { versionId = v; }
}
