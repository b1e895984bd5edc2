package JaldeFen;

/**
 * Receives the drives, items and transfer progress of a DriveRequest; the parent handed to its
 * constructor.
 */
public interface ProgressListener {
  void onDrive(String id, String name, String description, int driveType, String ownerId, String ownerName);

  /**
   * Transfer progress: the bytes of the last block and the bytes moved so far; setting cancel[0]
   * cancels the transfer.
   */
  void onStatus(int chunkSize, int bytesTransferred, boolean[] cancel);

  /**
   * Times come as text and size as a long; the listener parses them if it needs to.
   */
  void onResource(String id, String name, String path, String description, int type, String createdTime, String modifiedTime, long size, String eTag, boolean deleted);
}
