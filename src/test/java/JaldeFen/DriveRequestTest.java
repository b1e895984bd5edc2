/*
 * Exercises DriveRequest against a live test server: listing and loading drives in several scopes,
 * creating folders and uploading files, paging, search and delta tracking, saving, copying,
 * moving, linking and deleting items, resumable upload sessions, and raw requests. Each test makes
 * its own client with drive() and uses uniquely named folders, and Events records every callback
 * so tests can check drive details, item summaries and exact progress counts. Many calls act on
 * the item chosen by RemoteId or RemotePath, so tests set or clear these before each step.
 */
package JaldeFen;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Runs against the Graph stand-in (stubs/graph.js) that run.sh starts at GRAPH_URL. */
class DriveRequestTest {
  /**
   * GRAPH_URL picks the server; without it a local address is used.
   */
  static final String ENDPOINT = System.getenv().getOrDefault("GRAPH_URL", "http://127.0.0.1:8765");
  static int counter = 0;

  static class Events implements ProgressListener {
    List<String> drives = new ArrayList<>(), resources = new ArrayList<>();
    List<Integer> progress = new ArrayList<>();
    /**
     * Progress callback count at which a cancel is requested; -1 never matches.
     */
    int cancelAfter = -1;

    public void onDrive(String id, String name, String description, int driveType, String ownerId, String ownerName) {
      // Each drive becomes "id|name|type|owner" so a test can check one with a single contains.
      drives.add(id + "|" + name + "|" + driveType + "|" + ownerName);
    }

    public void onStatus(int chunkSize, int bytesTransferred, boolean[] cancel) {
      progress.add(bytesTransferred);
      cancel[0] = progress.size() == cancelAfter;
    }

    public void onResource(String id, String name, String path, String description, int type, String createdTime, String modifiedTime, long size, String eTag, boolean deleted) {
      // Each item becomes "name|path|type|size", with "|deleted" added for removed items.
      resources.add(name + "|" + path + "|" + type + "|" + size + (deleted ? "|deleted" : ""));
    }
  }

  Events events = new Events();

  DriveRequest drive() {
    DriveRequest d = new DriveRequest(events, null);
    // The endpoint is given with a trailing slash.
    d.config("Endpoint=" + ENDPOINT + "/");
    return d;
  }

  static String unique(String name) {
    return name + "-" + System.nanoTime() % 100000 + "-" + (++counter);
  }

  static byte[] bytes(int n) {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++)
      b[i] = (byte) (i * 7 + i / 251);
    return b;
  }

  @Test
  void listsAndLoadsDrives() {
    DriveRequest d = drive();
    // One drive per page: the first call leaves a next-page URL, and the appended second call gets
    // the last drive and an empty URL.
    d.setMaxResults(1);
    d.listDrives();
    assertEquals(1, d.getDrives().size());
    assertFalse(d.getFullUrl().isEmpty());
    d.config("AppendResults=true");
    d.listDrives();
    assertEquals(2, d.getDrives().size());
    assertEquals("", d.getFullUrl());
    assertEquals("drive-docs", ((DriveEntry) d.getDrives().get(1)).getId());

    // Scope 1 with GroupId lists that group's drives; scope 2 with GroupId cleared gives the
    // site's drive first.
    d.setListDrivesScope(1);
    d.config("GroupId=group-1");
    d.listDrives();
    assertEquals("drive-group-1", ((DriveEntry) d.getDrives().get(0)).getId());
    d.setListDrivesScope(2);
    d.config("GroupId=");
    d.listDrives();
    assertEquals("drive-site-root", ((DriveEntry) d.getDrives().get(0)).getId());

    d.setDriveId("drive-group-1");
    // loadDrive fetches the one drive named by DriveId and reports it through onDrive too.
    d.loadDrive();
    DriveEntry e = (DriveEntry) d.getDrives().get(0);
    assertEquals("group-1", e.getOwnerId());
    assertEquals(2, e.getDriveType());
    assertEquals(1000000, e.getQuotaTotal());
    assertTrue(events.drives.contains("drive-group-1|Group files|2|Group one"));
    // An unknown scope fails with 202 when set.
    ServiceException x = assertThrows(ServiceException.class, () -> d.setListDrivesScope(3));
    assertEquals(202, x.getCode());
  }

  @Test
  void createsFoldersAndUploadsFiles() {
    DriveRequest d = drive();
    String folder = unique("docs");
    String folderId = d.createFolder(folder);
    // An empty name fails with 604 and a duplicate with 600, unless RenameIfExists lets the
    // duplicate through.
    assertEquals(604, assertThrows(ServiceException.class, () -> d.createFolder("")).getCode());
    assertEquals(600, assertThrows(ServiceException.class, () -> d.createFolder(folder)).getCode());
    d.setRenameIfExists(true);
    d.createFolder(folder);
    d.setRenameIfExists(false);

    // RemoteId chooses the parent folder for the next createFile.
    d.setRemoteId(folderId);
    d.setContent(new byte[0]);
    // Empty content is accepted and, as the later progress list shows, adds no progress entry.
    String emptyId = d.createFile("empty.txt");
    d.setContent("hello".getBytes());
    String smallId = d.createFile("small.txt");
    byte[] big = bytes(700000);
    d.setContent(big);
    d.config("ResumableUpload=true");
    String bigId = d.createFile("big.bin");
    // The 5 is from "hello"; the resumable upload then reports after each 327680-byte chunk and at
    // its 700000-byte end.
    assertEquals(List.of(5, 327680, 655360, 700000), events.progress);

    d.setRemoteId(folderId);
    d.listChildren();
    List<String> names = new ArrayList<>();
    for (Object o : d.getItems())
      names.add(((DriveItemResource) o).getName() + "=" + ((DriveItemResource) o).getSize());
    // Children come back in creation order, each with its size.
    assertEquals(List.of("empty.txt=0", "small.txt=5", "big.bin=700000"), names);
    assertNotEquals(emptyId, smallId);

    d.setRemoteId(bigId);
    d.download();
    assertArrayEquals(big, d.getContent());
    // The range is inclusive, so 10-14 gives 5 bytes, matching copyOfRange(10, 15).
    d.config("Range=10-14");
    d.download();
    assertArrayEquals(Arrays.copyOfRange(big, 10, 15), d.getContent());
  }

  @Test
  void pagesSearchesAndTracksChanges() {
    DriveRequest d = drive();
    String folder = unique("pages");
    d.setRemoteId(d.createFolder(folder));
    for (String n : new String[] { "a.txt", "b.txt", "c.txt" }) {
      d.setContent(n.getBytes());
      d.createFile(n);
    }
    // RemoteId is cleared so RemotePath chooses the folder.
    d.setRemoteId("");
    d.setRemotePath("/" + folder);
    d.setMaxResults(2);
    // Two per page over three files; with AppendResults the second call adds the last one and the
    // next link becomes empty.
    d.listChildren();
    assertEquals(2, d.getItems().size());
    d.config("AppendResults=true");
    d.listChildren();
    assertEquals(3, d.getItems().size());
    assertEquals("", d.getChildrenNextLink());
    // -1 lifts the page-size limit for the later calls.
    d.setMaxResults(-1);

    d.setRemotePath("/" + folder + "/b.txt");
    d.loadItem();
    DriveItemResource b = (DriveItemResource) d.getItems().get(0);
    assertEquals("/" + folder + "/b.txt", b.getPath());
    // Type 0 marks a file; 5 is the length of "b.txt".
    assertTrue(events.resources.contains("b.txt|/" + folder + "/b.txt|0|5"));
    assertEquals(b.getSha1Hash(), b.getHash());
    d.setRemotePath("");
    d.setRemoteId(b.getId());
    d.loadItem();
    assertEquals("b.txt", ((DriveItemResource) d.getItems().get(0)).getName());

    d.setRemoteId("");
    d.setRemotePath("/" + folder);
    // Matches part of a name, so "c.tx" finds only c.txt.
    d.search("c.tx");
    assertEquals(1, d.getItems().size());

    // Starting from the latest state gives no items but a delta link; after a.txt is deleted,
    // listDelta returns just that item, marked deleted.
    d.listDeltaFromLatest();
    assertTrue(d.getItems().isEmpty());
    assertFalse(d.getDeltaLink().isEmpty());
    d.setRemotePath("/" + folder + "/a.txt");
    d.delete();
    d.listDelta();
    assertEquals(1, d.getItems().size());
    assertTrue(((DriveItemResource) d.getItems().get(0)).isDeleted());
  }

  @Test
  void savesCopiesMovesLinksAndDeletes() throws Exception {
    DriveRequest d = drive();
    String folder = unique("work");
    String folderId = d.createFolder(folder);
    d.setRemoteId(folderId);
    String target = d.createFolder("target");
    d.setContent("first".getBytes());
    String fileId = d.createFile("note.txt");

    d.setRemoteId(fileId);
    d.loadItem();
    DriveItemResource item = (DriveItemResource) d.getItems().get(0);
    item.setName("renamed.txt");
    item.setDescription("changed");
    d.setContent("second version".getBytes());
    // saveItem sends the edited name and description together with the new content; 14 is the
    // length of "second version".
    d.saveItem();
    d.loadItem();
    item = (DriveItemResource) d.getItems().get(0);
    assertEquals("renamed.txt", item.getName());
    assertEquals("changed", item.getDescription());
    assertEquals(14, item.getSize());

    d.copyItem(target, "copy.txt");
    // Copying runs on the server; checkCopyStatus is polled until "completed", after which
    // ResourceId holds the new copy's id.
    do {
      d.checkCopyStatus();
    } while (!d.getCopyStatus().equals("completed"));
    assertEquals("100.0", d.getPercentComplete());
    d.setRemoteId(d.getResourceId());
    d.loadItem();
    assertEquals("/" + folder + "/target/copy.txt", ((DriveItemResource) d.getItems().get(0)).getPath());

    d.setRemoteId(fileId);
    // A stale If-Match header makes the move fail with 600; clearing the headers lets it succeed.
    d.setOtherHeaders("If-Match: \"stale\"\r\n");
    assertEquals(600, assertThrows(ServiceException.class, () -> d.moveItem(target)).getCode());
    d.setOtherHeaders("");
    d.moveItem(target);
    d.loadItem();
    assertEquals(target, ((DriveItemResource) d.getItems().get(0)).getParentId());
    // A view link ends in "/view".
    assertTrue(d.createLink(true).endsWith("/view"));

    d.delete();
    // Loading a deleted item fails with 600; delete with no item chosen fails with 604.
    assertEquals(600, assertThrows(ServiceException.class, d::loadItem).getCode());
    d.setRemoteId("");
    assertEquals(604, assertThrows(ServiceException.class, d::delete).getCode());
  }

  @Test
  void resumesAndCancelsUploadSessions() {
    DriveRequest d = drive();
    d.setRemoteId(d.createFolder(unique("sessions")));
    d.config("ResumableUpload=true");
    byte[] big = bytes(700000);
    d.setContent(big);
    // Cancelling at the first chunk fails with 601 and leaves an upload session open.
    events.cancelAfter = 1;
    assertEquals(601, assertThrows(ServiceException.class, () -> d.createFile("resumed.bin")).getCode());
    events.cancelAfter = -1;
    // resumeUpload fills UploadExpDate, and the next createFile with the same name finishes the
    // session.
    d.resumeUpload();
    assertFalse(d.config("UploadExpDate").isEmpty());
    String id = d.createFile("resumed.bin");
    d.setRemoteId(id);
    d.download();
    assertArrayEquals(big, d.getContent());

    events.progress.clear();
    events.cancelAfter = 1;
    // A second session is cancelled at its first chunk, then dropped with cancelUpload, which
    // clears the resume URL.
    assertThrows(ServiceException.class, () -> d.createFile("dropped.bin"));
    d.cancelUpload();
    assertEquals("", d.getResumeUrl());
    d.setResumeUrl("");
    // Resuming with no resume URL fails with 604.
    assertEquals(604, assertThrows(ServiceException.class, d::resumeUpload).getCode());
  }

  @Test
  void sendsCustomRequestsAndLooksUpSitesAndGroups() {
    DriveRequest d = drive();
    // A path starting with '/' is resolved against the endpoint; a full URL is used as given.
    d.sendRequest("GET", "/me/drive", "");
    assertTrue(new String(d.getContent()).contains("\"drive-me\""));
    d.sendRequest("GET", ENDPOINT + "/v1.0/drives/drive-docs", "");
    assertTrue(new String(d.getContent()).contains("Documents"));
    d.sendRequest("GET", ENDPOINT + "/v1.0/drives?$top=1&x=%2525", "");
    // The percent sequence comes back unchanged, so the query string is not decoded or encoded
    // again.
    assertTrue(new String(d.getContent()).contains("x=%2525"));
    // An unknown HTTP method fails with 202 and a missing drive with 600.
    assertEquals(202, assertThrows(ServiceException.class, () -> d.sendRequest("FETCH", "/me/drive", "")).getCode());
    assertEquals(600, assertThrows(ServiceException.class, () -> d.sendRequest("GET", "/drives/none", "")).getCode());

    d.addHeader("$top", "1");
    // SubSites still lists all three sites after the $top header is added; with SiteId set it
    // lists only that site's children, joined by ';'.
    assertEquals("site-root;site-a;site-b", d.config("SubSites"));
    d.config("SiteId=site-root");
    assertEquals("site-a;site-b", d.config("SubSites"));
    assertEquals("group-1;group-2", d.config("UsersGroups"));
  }
}
