package JaldeFen;

/**
 * Receives the resources and transfer progress of a BoxResourceRequest; the parent handed to its
 * constructor.
 */
public interface ResourceListener
{
  /**
   * Transfer progress: the bytes of the last part and the bytes moved so far; setting cancel[0]
   * stops the transfer.
   */
  void notifyProgress(int chunkSize, int bytesDownloaded, boolean [] cancel);

  /**
   * All details of a resource come in one call; times are passed as text.
   */
  void notifyFileDetails(String id, String ownedByUser, String etag, int resourceType, String name,
                         String sha1, long size, String clientModTime, String expirationTime, String parentId, boolean isTrashed, String url);
}
