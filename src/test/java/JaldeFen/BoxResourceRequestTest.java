/*
 * Exercises BoxResourceRequest against a live test server: creating folders and files, plain and
 * chunked uploads, paged listing, whole and resumed downloads, editing and trashing resources, and
 * resuming a cancelled chunked upload. Each test builds its own client through box(), sends a
 * bearer token, and names top folders uniquely so runs do not clash. Events records every progress
 * and file-details callback, letting tests assert the exact byte counts a transfer reports.
 */
package JaldeFen;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against the Box stand-in (stubs/box.js) that run.sh starts as api.box.com and upload.box.com. */
class BoxResourceRequestTest {
  /**
   * Shared by all tests so unique names stay distinct within a run.
   */
  static int counter = 0;

  @TempDir
  Path dir;

  static class Events implements ResourceListener {
    List<String[]> details = new ArrayList<>();
    List<Integer> progress = new ArrayList<>();
    /**
     * Progress callback count at which a cancel is requested; -1 never matches, so no cancel.
     */
    int cancelAfter = -1;

    public void notifyProgress(int chunkSize, int bytesDownloaded, boolean[] cancel) {
      progress.add(bytesDownloaded);
      // Setting cancel[0] asks the client to stop the transfer; the tests expect code 601 when it
      // does.
      cancel[0] = progress.size() == cancelAfter;
    }

    public void notifyFileDetails(String id, String ownedByUser, String etag, int resourceType, String name, String sha1, long size,
        String clientModTime, String expirationTime, String parentId, boolean isTrashed, String url) {
      // Keeps the reported fields as text in callback order, leaving out expirationTime and url.
      details.add(new String[] { id, ownedByUser, etag, "" + resourceType, name, sha1, "" + size, clientModTime, parentId, "" + isTrashed });
    }
  }

  Events events = new Events();

  BoxResourceRequest box() {
    BoxResourceRequest b = new BoxResourceRequest(events, null);
    b.config("Authorization=Bearer test-token");
    return b;
  }

  String file(String name, byte[] data) throws Exception {
    Path p = dir.resolve(name);
    Files.write(p, data);
    return p.toString();
  }

  static String unique(String name) {
    // Mixes the clock and a counter, so two calls in the same nanosecond still differ.
    return name + "-" + System.nanoTime() % 100000 + "-" + (++counter);
  }

  static byte[] bytes(int n) {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++)
      b[i] = (byte) (i * 13 + i / 509);
    return b;
  }

  BoxResource find(BoxResourceRequest b, String name) {
    // Returns the first resource with that name from the last listing, or null.
    for (Object o : b.getResources())
      if (((BoxResource) o).getName().equals(name))
        return (BoxResource) o;
    return null;
  }

  @Test
  void createsFoldersAndFiles() throws Exception {
    BoxResourceRequest b = box();
    // An empty parent id creates at the top; folder ids carry the prefix "d:" and file ids "f:".
    String top = b.createFolder(unique("top"), "");
    assertTrue(top.startsWith("d:"));
    String sub = b.createFolder("sub", top);
    // An empty name fails with 604, a file id as parent with an invalid-value message, and a
    // duplicate name with 600.
    assertEquals(604, assertThrows(ServiceException.class, () -> b.createFolder("", top)).getCode());
    ServiceException e = assertThrows(ServiceException.class, () -> b.createFolder("x", "f:1"));
    assertEquals("Invalid value \"f:1\" provided for the 'ParentId' parameter.", e.getMessage());
    assertEquals(600, assertThrows(ServiceException.class, () -> b.createFolder("sub", top)).getCode());

    // LocalFile tells the next upload which local file to send.
    b.config("LocalFile=" + file("small.txt", "small content".getBytes()));
    String small = b.createFile("small.txt", sub);
    assertTrue(small.startsWith("f:"));
    byte[] big = bytes(700000);
    b.config("LocalFile=" + file("big.bin", big));
    b.config("ChunkedUpload=true");
    String bigId = b.createFile("big.bin", sub);
    // Entry 0 comes from the small upload; the chunked one reports after each 262144-byte chunk:
    // 262144, 524288, then the 175856-byte remainder reaching 700000.
    assertEquals(List.of(262144, 524288, 700000), events.progress.subList(1, 4));
    b.config("LocalFile=" + file("big2.bin", bytes(300000)));
    // A 300000-byte file, two chunks, also uploads in chunked mode.
    assertTrue(b.createFile("big2.bin", sub).startsWith("f:"));

    b.listFolderItems(sub);
    // 13 is the length of "small content".
    assertEquals(13, find(b, "small.txt").getSize());
    assertEquals(700000, find(b, "big.bin").getSize());
    Path target = dir.resolve("down.bin");
    // For a download, LocalFile is the target path.
    b.config("LocalFile=" + target);
    b.downloadFile(bigId);
    assertArrayEquals(big, Files.readAllBytes(target));
  }

  @Test
  void listsWithPagingAndReportsDetails() throws Exception {
    BoxResourceRequest b = box();
    String folder = b.createFolder(unique("list"), "");
    for (String n : new String[] { "a.txt", "b.txt", "c.txt", "d.txt", "e.txt" }) {
      b.config("LocalFile=" + file(n, n.getBytes()));
      b.createFile(n, folder);
    }
    // Five files at two per page give pages of 2, 2 and 1.
    b.setMaxResults(2);
    b.listFolderItems(folder);
    assertEquals(2, b.getResources().size());
    assertFalse(b.getPaginationMarker().isEmpty());
    // AppendResults keeps earlier pages in the list, so the count grows 2, 4, 5, and the marker is
    // empty after the last page.
    b.config("AppendResults=true");
    b.listFolderItems(folder);
    assertEquals(4, b.getResources().size());
    assertFalse(b.getPaginationMarker().isEmpty());
    b.listFolderItems(folder);
    assertEquals(5, b.getResources().size());
    assertEquals("", b.getPaginationMarker());
    assertNotNull(find(b, "e.txt"));

    BoxResource a = find(b, "a.txt");
    // The first details callback is for a.txt: type "0" for a file, size "5" from its five bytes,
    // and the folder as parent.
    String[] d = events.details.get(0);
    assertArrayEquals(new String[] { a.getId(), "ada@example.com", a.getEtag(), "0", "a.txt", a.getSha1(), "5", a.getContentModifiedAt(), folder, "false" }, d);
  }

  @Test
  void downloadsWholeAndResumed() throws Exception {
    BoxResourceRequest b = box();
    String folder = b.createFolder(unique("down"), "");
    byte[] data = bytes(5000);
    b.config("LocalFile=" + file("src.bin", data));
    String id = b.createFile("src.bin", folder);
    Path target = dir.resolve("copy.bin");
    b.config("LocalFile=" + target);
    // Extra headers are sent with the request and stay set afterwards.
    b.setOtherHeaders("X-Trace: 1\r\n");
    b.downloadFile(id);
    assertArrayEquals(data, Files.readAllBytes(target));
    assertEquals("X-Trace: 1\r\n", b.getOtherHeaders());

    // Leaves a 1200-byte partial copy; the next download must still produce the full 5000 bytes.
    Files.write(target, java.util.Arrays.copyOf(data, 1200));
    b.downloadFile(id);
    assertArrayEquals(data, Files.readAllBytes(target));
    // Downloading a folder id fails with 607.
    assertEquals(607, assertThrows(ServiceException.class, () -> b.downloadFile(folder)).getCode());

    b.config("DownloadType=1");
    b.config("LocalFile=" + dir.resolve("thumb.jpg"));
    // DownloadType=1 fails with 700, and RetryAfter then reads "1".
    assertEquals(700, assertThrows(ServiceException.class, () -> b.downloadFile(id)).getCode());
    assertEquals("1", b.config("RetryAfter"));
  }

  @Test
  void refreshesAndDeletesThroughTheTrash() throws Exception {
    BoxResourceRequest b = box();
    String folder = b.createFolder(unique("edit"), "");
    b.config("LocalFile=" + file("old.txt", "old".getBytes()));
    b.createFile("old.txt", folder);
    b.listFolderItems(folder);
    BoxResource r = find(b, "old.txt");
    // Local edits to name, description and tags are sent by refreshResource together with the new
    // file content.
    r.setName("new.txt");
    r.setDescription("described");
    r.setTags("red,blue");
    b.config("LocalFile=" + file("new.txt", "new content".getBytes()));
    b.refreshResource(r.getId());
    b.listFolderItems(folder);
    BoxResource n = find(b, "new.txt");
    assertEquals("described", n.getDescription());
    assertEquals("red,blue", n.getTags());
    // 11 is the length of "new content".
    assertEquals(11, n.getSize());

    // Deleting moves an item to the trash, where a trash listing shows it as trashed.
    b.deleteResource(n.getId());
    b.config("LocalFile=" + file("keep.txt", "k".getBytes()));
    b.createFile("keep.txt", folder);
    b.deleteResource(folder);
    b.listFolderItems("trash");
    assertTrue(find(b, "new.txt").isTrashed());
    String trashedFolder = null;
    for (Object o : b.getResources())
      if (((BoxResource) o).getId().equals(folder))
        trashedFolder = folder;
    assertNotNull(trashedFolder);
    // A second delete of the already trashed folder removes it from the trash listing entirely.
    b.deleteResource(folder);
    b.listFolderItems("trash");
    for (Object o : b.getResources())
      assertNotEquals(folder, ((BoxResource) o).getId());
    // An empty resource id fails with 604.
    assertEquals(604, assertThrows(ServiceException.class, () -> b.deleteResource("")).getCode());
  }

  @Test
  void resumesAChunkedUpload() throws Exception {
    BoxResourceRequest b = box();
    String folder = b.createFolder(unique("resume"), "");
    byte[] big = bytes(600000);
    b.config("LocalFile=" + file("big.bin", big));
    b.config("ChunkedUpload=true");
    // Cancelling at the first progress callback makes the upload fail with 601.
    events.cancelAfter = 1;
    assertEquals(601, assertThrows(ServiceException.class, () -> b.createFile("big.bin", folder)).getCode());
    events.cancelAfter = -1;
    String id = b.createFile("big.bin", folder);
    // Only three entries in all: the cancelled attempt reported 262144, and the retry carried on
    // from there to 524288 and 600000 instead of starting over.
    assertEquals(List.of(262144, 524288, 600000), events.progress);
    Path target = dir.resolve("back.bin");
    b.config("LocalFile=" + target);
    b.downloadFile(id);
    assertArrayEquals(big, Files.readAllBytes(target));
  }
}
