/*
 * Wraps drive operations of Microsoft Graph: it builds request paths from the drive selection
 * (DriveId, GroupId, SiteId) and the item selection (RemoteId, RemotePath), sends them through the
 * inherited request machinery, and parses the JSON replies into DriveEntry and DriveItemResource
 * objects held in the drives and items vectors, passing each one to the progress listener. Before
 * a request, a method may set the one-shot flags pathAbsolute, urlAbsolute, noContentType and
 * nextPageUrl, which steer buildUrl and executeRequest; resetRequestState clears them after every
 * request. Each listing stores its next-page or delta link, so calling it again continues where
 * the last call stopped. Uploads either send an empty body directly or open an upload session,
 * whose URL is kept in resumeUrl for chunked, block or resumed transfers.
 */
package JaldeFen;

import java.util.Vector;

/**
 * A Drive request that works with OneDrive and SharePoint drives through Microsoft Graph.
 */
public class DriveRequest  extends GraphRequest implements ProgressListener 
{

  /**
   * Filled with a single entry by loadDrive and with one entry per listed drive by listDrives
   * through addDrives.
   */
  private Vector drives;
  /**
   * Name/value pairs that buildUrl turns into query parameters on every request except next-page
   * requests, where nextPageUrl makes it return early.
   */
  private Vector headers;
  /**
   * Replaced or extended by the listing methods; saveItem looks items up here, so an item must be
   * loaded or listed before it can be saved.
   */
  private Vector items;
  /**
   * Holds the next-page link of a delta listing; the special value "latest" is turned into a token
   * query parameter by listPage instead of being requested.
   */
  private TextBuffer skipToken;
  private TextBuffer resourceId;
  /**
   * Filled together with copyStatus and resourceId by checkCopyStatus, and forced to "100.0" once
   * the copy counts as completed.
   */
  private TextBuffer percentComplete;
  private TextBuffer copyStatus;
  private TextBuffer copyStatusUrl;
  /**
   * When set during a copy, it is written as the target driveId and also briefly replaces driveId
   * so that "root" resolves against the target drive.
   */
  private TextBuffer copyToDrive;
  /**
   * Always stored in lower case, and only as "anonymous" or "organization".
   */
  private TextBuffer createLinkScope;
  private TextBuffer driveId;
  private TextBuffer fullUrl;
  /**
   * Kept without a trailing slash, because buildUrl appends "/v1.0" right after it.
   */
  private TextBuffer endpoint;
  private TextBuffer groupId;
  private int listDrivesScope;
  /**
   * -1 means no $top parameter; a positive value is sent only on a first-page request, never with
   * a stored next-page link.
   */
  private int maxResults;
  private TextBuffer deltaLink;
  /**
   * Appended after the item segment only when the item is selected by RemoteId; it is ignored for
   * RemotePath selections.
   */
  private TextBuffer relativePath;
  private TextBuffer remoteId;
  private TextBuffer remotePath;
  private boolean renameIfExists;
  private ByteBuffer content;
  private TextBuffer childrenNextLink;
  private TextBuffer resumeUrl;
  private TextBuffer searchNextLink;
  private TextBuffer siteId;
  private TextBuffer clientCreatedTime;
  private TextBuffer clientModifiedTime;
  private TextBuffer uploadExpDate;
  private ProgressListener progressListener;
  /**
   * Recomputed by updateConflictBehavior right before each write, so it reflects renameIfExists
   * and overwrite at the time of the call.
   */
  private TextBuffer conflictBehavior;
  /**
   * One-shot flags: together with urlAbsolute, noContentType and nextPageUrl they apply to the
   * next request only and are reset to false by resetRequestState.
   */
  private boolean pathAbsolute;
  private boolean noContentType;
  private boolean urlAbsolute;
  private boolean nextPageUrl;
  /**
   * Kind of the last listPage call (0 delta, 1 children, 2 search); -1 before any listing, so the
   * first listing never appends to older results.
   */
  private int lastListKind;

  /**
   * The listener is kept for callbacks only if it implements ProgressListener; otherwise onDrive,
   * onResource and onStatus do nothing beyond the null check.
   */
  public DriveRequest(Object listener, Object provider) {
    super(listener, provider);
    drives = new Vector();
    headers = new Vector();
    items = new Vector();
    skipToken = new TextBuffer();
    resourceId = new TextBuffer();
    percentComplete = new TextBuffer();
    copyStatus = new TextBuffer();
    copyStatusUrl = new TextBuffer();
    copyToDrive = new TextBuffer();
    createLinkScope = new TextBuffer();
    driveId = new TextBuffer();
    fullUrl = new TextBuffer();
    endpoint = new TextBuffer();
    groupId = new TextBuffer();
    deltaLink = new TextBuffer();
    relativePath = new TextBuffer();
    remoteId = new TextBuffer();
    remotePath = new TextBuffer();
    content = new ByteBuffer();
    childrenNextLink = new TextBuffer();
    resumeUrl = new TextBuffer();
    searchNextLink = new TextBuffer();
    siteId = new TextBuffer();
    clientCreatedTime = new TextBuffer();
    clientModifiedTime = new TextBuffer();
    uploadExpDate = new TextBuffer();
    progressListener = null;
    conflictBehavior = new TextBuffer();
    if (listener instanceof ProgressListener) {
      this.progressListener = (ProgressListener)listener;
    }
    // Runs after every buffer is allocated, because initDefaults calls clear or setValue on each
    // of them.
    initDefaults();
  }

  /**
   * Shared by the constructor and reset: restores the JSON content type, transfer mode 1, the
   * "anonymous" link scope and the Graph endpoint, and also clears the inherited queryParams list.
   */
  private void initDefaults() {
    pathAbsolute = false;
    noContentType = false;
    urlAbsolute = false;
    nextPageUrl = false;
    lastListKind = -1;
    listDrivesScope = 0;
    maxResults = -1;
    renameIfExists = false;
    setContentType("application/json");
    setTransferMode(1);
    skipToken.clear();
    conflictBehavior.clear();
    resourceId.clear();
    percentComplete.clear();
    copyStatus.clear();
    copyStatusUrl.clear();
    copyToDrive.clear();
    createLinkScope.setValue("anonymous");
    driveId.clear();
    drives.clear();
    fullUrl.clear();
    endpoint.setValue("https://graph.microsoft.com");
    groupId.clear();
    queryParams.clear();
    deltaLink.clear();
    relativePath.clear();
    remoteId.clear();
    remotePath.clear();
    items.clear();
    content.clear();
    childrenNextLink.clear();
    resumeUrl.clear();
    searchNextLink.clear();
    siteId.clear();
    clientCreatedTime.clear();
    clientModifiedTime.clear();
    uploadExpDate.clear();
  }
  /**
   * Gets the link to the next page of delta listing results.
   */
  public String getSkipToken(){
    return skipToken.getValue();
  }
  /**
   * Sets the link to the next page of delta listing results. A non-empty value clears DeltaLink.
   */
  public void setSkipToken(String value) {
    // SkipToken and DeltaLink exclude each other: a non-empty value for one clears the other. The
    // mutual calls stop after one step, because the cleared side is set to "" and an empty value
    // triggers nothing.
    if ((lengthOf(value) > 0) && (lengthOf(getDeltaLink()) > 0)) {
      setDeltaLink("");
    }
    skipToken.setValue(value);
  }
  /**
   * Gets the ID of the copied item, as reported by the last checkCopyStatus call.
   */
  public String getResourceId(){
    return resourceId.getValue();
  }
  /**
   * Gets the percent complete value reported by the last checkCopyStatus call.
   */
  public String getPercentComplete(){
    return percentComplete.getValue();
  }
  /**
   * Gets the copy status reported by the last checkCopyStatus call.
   */
  public String getCopyStatus(){
    return copyStatus.getValue();
  }
  /**
   * Gets the scope of links created by createLink.
   */
  public String getCreateLinkScope(){
    return createLinkScope.getValue();
  }
  /**
   * Sets the scope of links created by createLink; must be "anonymous" or "organization".
   */
  public void setCreateLinkScope(String value) {
    // Lower-cases a copy first, so "Organization" is accepted and stored as "organization"; an
    // invalid value throws 202 and leaves the current scope unchanged.
    TextBuffer tb = new TextBuffer();
    tb.setValue(value);
    tb.toLowerCase();
    if (!tb.isEqualTo("anonymous") && !tb.isEqualTo("organization")) {
      throw new ServiceException(202, "CreateLinkScope must be set to \"anonymous\" or \"organization\".");
    }
    createLinkScope.setValue(tb.getValue());
  }
  /**
   * Gets the ID of the drive that operations target.
   */
  public String getDriveId(){
    return driveId.getValue();
  }
  /**
   * Sets the ID of the drive that operations target.
   */
  public void setDriveId(String value) {
    driveId.setValue(value);
  }
  /**
   * The DriveEntry objects filled in by loadDrive and listDrives.
   */
  public Vector getDrives(){
    return drives;
  }
  /**
   * Gets the link to the next page of drive listing results.
   */
  public String getFullUrl(){
    return fullUrl.getValue();
  }
  /**
   * Sets the link that listDrives requests instead of building a new drive listing query.
   */
  public void setFullUrl(String value) {
    fullUrl.setValue(value);
  }
  /**
   * Gets the base URL for requests.
   */
  public String getEndpoint(){
    return endpoint.getValue();
  }
  /**
   * Sets the base URL for requests. An empty value restores the default; a trailing slash is removed.
   */
  public void setEndpoint(String value) {
    endpoint.setValue(value);
    endpoint.trim();
    if (endpoint.length() == 0) {
      endpoint.setValue("https://graph.microsoft.com");
    }
    else if (endpoint.endsWith("/")) {
      endpoint.keepRange(0, endpoint.length() - 1);
    }
  }
  /**
   * Gets the type of drives listed by listDrives.
   */
  public int getListDrivesScope(){
    return listDrivesScope;
  }
  /**
   * Sets the type of drives listed by listDrives: 0 for the user's drives, 1 for group drives,
   * 2 for site drives.
   */
  public void setListDrivesScope(int value) {
    // Only 0, 1 and 2 are accepted; any other value throws 202 and keeps the old scope.
    if ((value < 0) || (value > 2)) {
      throw new ServiceException(202, "ListDrivesScope must be set to 0, 1, or 2.");
    }
    this.listDrivesScope = value;
  }
  /**
   * Gets the maximum number of results per page.
   */
  public int getMaxResults(){
    return maxResults;
  }
  /**
   * Sets the maximum number of results per page; -1 or 1 to 1000.
   */
  public void setMaxResults(int value) {
    // Accepts -1 and 1 to 1000; for example 0, -2 and 1001 all throw 202.
    if (((value != -1) && (value < 1)) || (value > 1000)) {
      throw new ServiceException(202, "Valid values for MaxResults are -1 or 1-1000 (inclusive).");
    }
    this.maxResults = value;
  }
  /**
   * Gets the delta link returned by the last delta listing.
   */
  public String getDeltaLink(){
    return deltaLink.getValue();
  }
  /**
   * Sets the delta link to use for the next delta listing. A non-empty value clears SkipToken.
   */
  public void setDeltaLink(String value) {
    // Mirror of setSkipToken: a non-empty delta link clears any stored skip token.
    if ((lengthOf(value) > 0) && (lengthOf(getSkipToken()) > 0)) {
      setSkipToken("");
    }
    deltaLink.setValue(value);
  }
  /**
   * Custom name/value pairs that are added to each request as query parameters.
   */
  public Vector getHeaders(){
    return headers;
  }
  /**
   * Gets the ID of the resource to operate on.
   */
  public String getRemoteId(){
    return remoteId.getValue();
  }
  /**
   * Sets the ID of the resource to operate on.
   */
  public void setRemoteId(String value) {
    remoteId.setValue(value);
  }
  /**
   * Gets the path of the resource to operate on.
   */
  public String getRemotePath(){
    return remotePath.getValue();
  }
  /**
   * Sets the path of the resource to operate on.
   */
  public void setRemotePath(String value) {
    remotePath.setValue(value);
  }
  /**
   * Gets whether a new item is renamed when an item with the same name already exists.
   */
  public boolean isRenameIfExists(){
    return renameIfExists;
  }
  /**
   * Sets whether a new item is renamed when an item with the same name already exists.
   */
  public void setRenameIfExists(boolean value) {
    this.renameIfExists = value;
  }
  /**
   * Gets the content data used by uploads, downloads and custom requests.
   */
  public byte[] getContent(){
    return content.getBytes();
  }
  /**
   * Sets the content data used by uploads and custom requests.
   */
  public void setContent(byte[] value) {
    content.setBytes(value);
  }
  /**
   * Gets the link to the next page of listChildren results.
   */
  public String getChildrenNextLink(){
    return childrenNextLink.getValue();
  }
  /**
   * Sets the link that listChildren requests instead of building a new query.
   */
  public void setChildrenNextLink(String value) {
    childrenNextLink.setValue(value);
  }
  /**
   * The DriveItemResource objects filled in by loadItem, listChildren, listDelta and search.
   */
  public Vector getItems(){
    return items;
  }
  /**
   * Gets the upload session URL.
   */
  public String getResumeUrl(){
    return resumeUrl.getValue();
  }
  /**
   * Sets the upload session URL.
   */
  public void setResumeUrl(String value) {
    resumeUrl.setValue(value);
  }
  /**
   * Gets the link to the next page of search results.
   */
  public String getSearchNextLink(){
    return searchNextLink.getValue();
  }
  /**
   * Sets the link that search requests instead of building a new query.
   */
  public void setSearchNextLink(String value) {
    searchNextLink.setValue(value);
  }
  /**
   * Resets the request to its initial state.
   */
  @Override
  public void reset(){
      // Base state is reset first, then initDefaults restores this class's fields and defaults on
      // top of it.
      super.reset();
      initDefaults();
  }

  @Override
  protected String handleSetting(JsonSelector selector) throws ServiceException
  {
    // String-keyed access to settings: a query returns the current value as text, a set stores it
    // and returns "". Settings with rules go through the public setters, so the same validation
    // applies; unmatched names fall through to the base class.
    if (selector.matches("ClientCreatedTime")) {
      if (selector.isQuery()) {
        return clientCreatedTime.getValue();
      }
      clientCreatedTime.setValue(selector.getString());
    }
    else if (selector.matches("ClientModifiedTime")) {
      if (selector.isQuery()) {
        return clientModifiedTime.getValue();
      }
      clientModifiedTime.setValue(selector.getString());
    }
    else if (selector.matches("CopyStatusUrl")) {
      if (selector.isQuery()) {
        return copyStatusUrl.getValue();
      }
      copyStatusUrl.setValue(selector.getString());
    }
    else if (selector.matches("CopyToDrive")) {
      if (selector.isQuery()) {
        return copyToDrive.getValue();
      }
      copyToDrive.setValue(selector.getString());
    }
    else if (selector.matches("CreateLinkScope")) {
      if (selector.isQuery()) {
        return getCreateLinkScope();
      }
      setCreateLinkScope(selector.getString());
    }
    else if (selector.matches("Endpoint")) {
      if (selector.isQuery()) {
        return getEndpoint();
      }
      setEndpoint(selector.getString());
    }
    else if (selector.matches("GroupId")) {
      if (selector.isQuery()) {
        return groupId.getValue();
      }
      groupId.setValue(selector.getString());
    }
    else if (selector.matches("ListDrivesScope")) {
      if (selector.isQuery()) {
        return "" + getListDrivesScope();
      }
      setListDrivesScope(selector.getInt());
    }
    else if (selector.matches("MaxResults")) {
      if (selector.isQuery()) {
        return "" + getMaxResults();
      }
      setMaxResults(selector.getInt());
    }
    else if (selector.matches("RelativePath")) {
      if (selector.isQuery()) {
        return relativePath.getValue();
      }
      relativePath.setValue(selector.getString());
    }
    else if (selector.matches("RenameIfExists")) {
      if (selector.isQuery()) {
        // Booleans are reported as "True" or "False".
        return (isRenameIfExists() ? "True" : "False");
      }
      setRenameIfExists(selector.getBoolean());
    }
    else if (selector.matches("ResourceClientCreatedTime") && selector.isQuery()) {
      int i = selector.getIndex();
      if ((i < 0) || (i >= items.size())) {
        throw new ServiceException(605, "Invalid index.");
      }
      return ((DriveItemResource)items.get(i)).getClientCreatedTime();
    }
    else if (selector.matches("ResourceClientModifiedTime") && selector.isQuery()) {
      int i = selector.getIndex();
      if ((i < 0) || (i >= items.size())) {
        throw new ServiceException(605, "Invalid index.");
      }
      return ((DriveItemResource)items.get(i)).getClientModifiedTime();
    }
    else if (selector.matches("SiteId")) {
      if (selector.isQuery()) {
        return siteId.getValue();
      }
      siteId.setValue(selector.getString());
    }
    else if (selector.matches("SubSites") && selector.isQuery()) {
      TextBuffer ids = new TextBuffer();
      appendSiteIds(ids);
      return ids.getValue();
    }
    else if (selector.matches("UploadExpDate")) {
      if (selector.isQuery()) {
        return uploadExpDate.getValue();
      }
      uploadExpDate.setValue(selector.getString());
    }
    else if (selector.matches("UsersGroups") && selector.isQuery()) {
      TextBuffer ids = new TextBuffer();
      appendGroupIds(ids);
      return ids.getValue();
    }
    else if (selector.matches("Range")) {
      if (selector.isQuery()) {
        return range.getValue();
      }
      // Stored from getRawValue rather than getString; downloadContent later adds a Range header
      // when this is non-empty.
      range.setValue(selector.getRawValue());
    }
    else {
      return super.handleSetting(selector);
    }
    return "";
  }

  /**
   * Cancels an upload operation by deleting the upload session at ResumeURL.
   */
  public void cancelUpload() {
    // The session URL is a complete URL, so the flags make buildUrl use it as it is and keep the
    // content type off the request.
    requireValue(resumeUrl.getValue(), "ResumeURL must be set before calling this method.");
    pathAbsolute = true;
    urlAbsolute = true;
    noContentType = true;
    executeTextRequest(resumeUrl.getValue(), 6, "", false);
    // The session state is cleared only after the request returns, so a later upload opens a new
    // session instead of resuming this one.
    resumeUrl.clear();
    uploadExpDate.clear();
    uploadOffset = 0;
  }
  /**
   * Adds a custom name/value pair that is sent as a query parameter with the requests.
   *
   * @param name  The parameter name.
   * @param value  The parameter value.
   */
  public void addHeader(String name, String value) {
    // Despite the collection's name, buildUrl sends these pairs as query parameters, not HTTP
    // headers.
    addNameValue(headers, name, value, false);
  }
  /**
   * Copies the selected item to the ParentId folder, optionally giving it a new name.
   *
   * @param parentId  The ID of the destination parent folder.
   * @param newName  The name for the copy.
   */
  public void copyItem(String parentId, String newName) {
    // Either argument alone is enough; only when both are null or empty does the call throw 604.
    ensureSelected();
    if (((newName == null) || (lengthOf(newName) == 0)) &&
        ((parentId == null) || (lengthOf(parentId) == 0))) {
      throw new ServiceException(604, "At least one of NewName or ParentId must be specified when calling this method.");
    }
    copyOrMove(parentId, newName, true);
  }
  /**
   * Creates a folder with the specified name in the selected folder.
   *
   * @param folderName  The name for the new folder.
   * @return The ID of the new folder.
   */
  public String createFolder(String folderName) {
    requireValue(folderName, "FolderName must be specified when calling this method.");
    TextBuffer path = new TextBuffer();
    // No selection check here: with neither RemoteId nor RemotePath set, buildPath falls back to
    // "/root", so the folder is created in the drive root.
    buildItemPath("children", "", path);
    // The conflict behavior in this body comes straight from renameIfExists, so only "rename" or
    // "fail" is sent here, never "replace".
    updateConflictBehavior();
    beginJsonBody();
    jsonWriter.beginObject();
    jsonWriter.writeProperty("@microsoft.graph.conflictBehavior", (renameIfExists? "rename" : "fail"), 2);
    jsonWriter.writeProperty("name", folderName, 2);
    // The fileSystemInfo object is written only when at least one client timestamp is set.
    if ((clientCreatedTime.length() > 0) || (clientModifiedTime.length() > 0)) {
      jsonWriter.writeName("fileSystemInfo");
      jsonWriter.beginObject();
      writeOptionalProperty("createdDateTime", clientCreatedTime.getValue(), 2);
      writeOptionalProperty("lastModifiedDateTime", clientModifiedTime.getValue(), 2);
      jsonWriter.endObject();
    }
    jsonWriter.writeProperty("folder", "{}", 0);
    jsonWriter.endObject();
    request(path.getValue(), 2, jsonWriter.getJson());
    // The new folder's ID is read from the response.
    selectJsonPath("/json/id");
    return jsonValue();
  }
  /**
   * Creates a sharing link to the selected resource with the CreateLinkScope scope.
   *
   * @param readOnly  True for a "view" link, false for an "edit" link.
   * @return The web URL of the link.
   */
  public String createLink(boolean readOnly) {
    ensureSelected();
    TextBuffer path = new TextBuffer();
    // For a path selection this yields a path like "/me/drive/root:/Docs:/createLink".
    buildItemPath("createLink", "", path);
    beginJsonBody();
    jsonWriter.beginObject();
    jsonWriter.writeProperty("type", (readOnly ? "view" : "edit"), 2);
    jsonWriter.writeProperty("scope", createLinkScope.getValue(), 2);
    jsonWriter.endObject();
    request(path.getValue(), 2, jsonWriter.getJson());
    // The returned value is the link's web URL from the response.
    selectJsonPath("/json/link/webUrl");
    return jsonValue();
  }
  /**
   * Deletes the selected resource.
   */
  public void delete() {
    ensureSelected();
    TextBuffer path = new TextBuffer();
    // An empty action leaves the plain item path, with no trailing action segment.
    buildItemPath("", "", path);
    request(path.getValue(), 6, "");
  }
  /**
   * Downloads the selected file into Content. Folders cannot be downloaded.
   */
  public void download() {
    ensureSelected();

    // The metadata is loaded first to check that the selection is a file; relativePath is
    // included, as for other item operations.
    DriveItemResource item = new DriveItemResource();
    loadResource(getRemoteId(), getRemotePath(), relativePath.getValue(), item);

    // Type 0 is a file. The item's size is passed as the start offset to downloadContent.
    if (item.getType() != 0) {
      throw new ServiceException(607, "The currently selected resource is a folder and cannot be downloaded.");
    }

    downloadContent(item.getSize());
  }
  /**
   * Lists changes starting from the latest state, by setting SkipToken to "latest".
   */
  public void listDeltaFromLatest() {
    // listPage turns "latest" into a token=latest query parameter and clears it; setting it here
    // also clears any stored DeltaLink.
    setSkipToken("latest");
    listDelta();
  }
  /**
   * Loads the selected drive into the Drives collection.
   */
  public void loadDrive() {
    // These locals shadow the fields of the same name, so the stored drive-listing link in the
    // field is left untouched.
    TextBuffer fullUrl = new TextBuffer();
    DriveEntry drive = new DriveEntry();

    buildDrivePath(fullUrl);
    request(fullUrl.getValue(), 1, "");
    parseDrive("/json", drive);
    // The collection is cleared only after the response has been parsed, and then holds just this
    // one drive.
    drives.clear();
    drives.add(drive);

    onDrive(drive.getId(), drive.getName(), drive.getDescription(), drive.getDriveType(), drive.getOwnerId(), drive.getOwnerName());
  }
  /**
   * Loads the metadata of the selected item into the Items collection, replacing its contents.
   */
  public void loadItem() {
    // loadResource builds the same path as buildItemPath, including relativePath.
    ensureSelected();

    DriveItemResource item = new DriveItemResource();

    loadResource(getRemoteId(), getRemotePath(), relativePath.getValue(), item);
    items.clear();
    items.add(item);

    onResource(item.getId(), item.getName(), item.getPath(),
      item.getDescription(), item.getType(),
      item.getCreatedTime(), item.getModifiedTime(),
      item.getSize(), item.getETag(),
      item.isDeleted());
  }
  /**
   * Lists the changes in the selected drive, using SkipToken or DeltaLink when set.
   */
  public void listDelta() {
    listPage(0, "");
  }
  /**
   * Lists the drives selected by ListDrivesScope, or the next page when FullUrl is set.
   */
  public void listDrives() {
    // With a stored FullUrl, that link is requested as it is: nextPageUrl makes buildUrl skip
    // custom parameters and $top. Otherwise the scope picks the listing: 0 gives "/me/drives", 1
    // gives "/groups/{id}/drives" or "/drives", and 2 gives "/sites/{id}/drives" or
    // "/sites/root/drives".
    TextBuffer path = new TextBuffer();

    if (fullUrl.length() > 0) {
      nextPageUrl = true;
      urlAbsolute = true;
      path.setValue(fullUrl.getValue());
    }
    else {
      switch (listDrivesScope) {
        case 1: {
          if (groupId.length() > 0) {
            path.setValue("/groups/");
            path.appendEncoded(groupId.getValue());
            path.append("/drives");
          }
          else
            path.setValue("/drives");
          break;
        }
        case 2: {
          if (siteId.length() > 0) {
            path.setValue("/sites/");
            path.appendEncoded(siteId.getValue());
            path.append("/drives");
          }
          else
            path.setValue("/sites/root/drives");
          break;
        }
        default: {path.setValue("/me/drives"); break;}
      }
      if (maxResults > 0) {
        addIntQueryParam("$top", maxResults);
      }
    }
    request(path.getValue(), 1, "");
    // Earlier drives are kept only when appendResults is on and this call followed a stored link;
    // a fresh listing always starts empty.
    if (!appendResults || (fullUrl.length() == 0)) {
      drives.clear();
    }
    addDrives();
    // An empty FullUrl means the last page was reached; the next call then starts again from the
    // first page.
    setFullUrl(hasJsonPath("/json/@odata.nextLink") ? jsonValue() : "");
  }
  /**
   * Lists the items in the selected folder.
   */
  public void listChildren() {
    listPage(1, "");
  }
  /**
   * Moves the selected item to another folder.
   *
   * @param parentId  The ID of the destination folder.
   */
  public void moveItem(String parentId) {
    ensureSelected();
    // The argument must be non-empty; moving never renames, so an empty name is passed on.
    requireArgument(parentId, "ParentId must be specified when calling this method.", true);

    copyOrMove(parentId, "", false);
  }
  /**
   * Checks the status of a copy operation at CopyStatusUrl.
   */
  public void checkCopyStatus() {
    // The monitor URL is complete, and the request is sent without a content type.
    requireValue(copyStatusUrl.getValue(), "CopyStatusURL must be set before calling this method.");
    pathAbsolute = true;
    urlAbsolute = true;
    noContentType = true;

    request(copyStatusUrl.getValue(), 1, "");
    // Both spellings of the percent field are tried in turn; if neither is present the value is
    // cleared.
    if (!readJsonValue("/json/percentageComplete", percentComplete) &&
        !readJsonValue("/json/percentComplete", percentComplete)) {
      percentComplete.clear();
    }

    if (!readJsonValue("/json/status", copyStatus)) {
      copyStatus.clear();
    }

    if (!readJsonValue("/json/resourceId", resourceId)) {
      resourceId.clear();
    }

    // a returned resource ID means the copy has finished
    if (resourceId.length() > 0) {
      copyStatus.setValue("completed");
    }
    if (copyStatus.isEqualTo("completed")) {
      percentComplete.setValue("100.0");
    }
  }
  /**
   * Reads the state of the upload session at ResumeURL.
   */
  public void resumeUpload() {
    // Reading the session updates uploadExpDate and sets uploadOffset to the start of the first
    // range the server still expects.
    requireValue(resumeUrl.getValue(), "ResumeURL must be set before calling this method.");
    pathAbsolute = true;
    urlAbsolute = true;
    noContentType = true;
    request(resumeUrl.getValue(), 1, "");

    parseUploadRanges();
  }
  /**
   * Searches the selected folder for items matching the phrase.
   *
   * @param phrase  The phrase to search for.
   */
  public void search(String phrase) {
    // The phrase is used only when no SearchNextLink is stored; with a stored link the phrase is
    // ignored.
    listPage(2, phrase);
  }
  /**
   * Sends a custom request to the service.
   *
   * @param httpMethod  The HTTP method: GET, HEAD, POST, PUT, PATCH or DELETE.
   * @param requestPath  The path of the resource, or a full URL starting with the endpoint.
   * @param body  The request body, or an empty string.
   */
  public void sendRequest(String httpMethod, String requestPath, String body) {
    // parseHttpMethod gets 1 as its default; a method outside the six accepted codes throws 202.
    int method = parseHttpMethod(httpMethod, 1);
    if ((method != 1) && (method != 3) && (method != 2) && (method != 5) && (method != 7) && (method != 6)) {
      throw new ServiceException(202, "HttpMethod must be GET, HEAD, POST, PUT, PATCH, or DELETE.");
    }

    if (lengthOf(requestPath) == 0) {
      throw new ServiceException(202, "RequestPath must not be empty.");
    }
    TextBuffer path = new TextBuffer();
    // A path that begins with the endpoint is used as an absolute URL; any other path gets a
    // leading slash if needed and is later placed after endpoint plus "/v1.0". For example,
    // "me/drive" becomes ".../v1.0/me/drive".
    if ((lengthOf(requestPath) >= endpoint.length()) && (comparePrefix(endpoint.getValue(), requestPath, endpoint.length()) == 0)) {
      path.setValue(requestPath);
      pathAbsolute = true;
      urlAbsolute = true;
    }
    else {
      if (requestPath.charAt(0) != '/') {
        path.appendChar('/');
      }
      path.append(requestPath);
    }
    prepareTransfer(false, -1, false);
    executeTextRequest(path.getValue(), method, body, false);
    // The response body goes into Content; an error status is then raised through
    // processErrorResponse using the body read again.
    readResponseInto(content, false);
    if (isErrorResponse()) {
      TextBuffer tb = new TextBuffer();
      readResponseBody(tb);
      processErrorResponse(tb);
    }
  }
  /**
   * Saves the changed metadata of the selected item in the Items collection and, for files,
   * uploads the Content data.
   */
  public void saveItem() {
    // The item to save is found in the Items collection by the current RemoteId or RemotePath, so
    // it must have been loaded or listed first and then edited there.
    ensureSelected();
    DriveItemResource item = findItem(remoteId.getValue(), remotePath.getValue());
    if (item == null) {
      TextBuffer sb = new TextBuffer();
      sb.setValue("Could not find an item in the Resource");
      sb.append("s collection property");
      sb.appendFormat(" with the specified resource %s.", new Object[]{(remoteId.length() > 0 ? "id" : "path")});
      throw new ServiceException(604, sb.getValue());
    }

    patchItem(item);

    // Folders stop after the metadata update; only files go on to the content upload.
    if (item.getType() != 0) {
      return;
    }
    // A fresh item is parsed from the PATCH reply so the upload uses the server's current path and
    // eTag, for example after a rename.
    DriveItemResource item2 = new DriveItemResource();
    parseItem("/json", item2);
    // uploadItemContent returns at once for an existing file when Content is empty, so saving
    // metadata alone sends no upload.
    uploadItemContent(item2, false);
  }
  /**
   * Uploads the Content data as a new file with the specified name.
   *
   * @param filename  Name of the file to be created.
   * @return The ID of the new file.
   */
  public String createFile(String filename) {
    // The item is new, so even empty Content creates a zero-length file.
    requireValue(filename, "FileName must be specified when calling this method.");
    DriveItemResource item = new DriveItemResource();
    item.setName(filename);
    uploadItemContent(item, true);
    selectJsonPath("/json/id");
    return jsonValue();
  }


  /**
   * Joins one path piece onto an item path in Graph's colon form. Double and single backslashes
   * both become "/", the first piece adds the ":" marker, and exactly one slash separates the
   * parts. For example, "/me/drive/root" plus "Docs\\a.txt" becomes "/me/drive/root:" followed by
   * "/" and the encoded "Docs/a.txt".
   */
  private void appendPath(String s, TextBuffer path) {
    if (lengthOf(s) == 0) {
      return;
    }
    TextBuffer tb = new TextBuffer();
    tb.setValue(s);
    tb.trim();
    // The double backslash is replaced before the single one, so "a\\\\b" gives one slash rather
    // than two.
    tb.replace("\\\\", "/");
    tb.replace("\\", "/");
    if (!path.contains(":")) {
      path.appendChar(':');
    }
    if (path.endsWith("/") && tb.startsWith("/")) {
      tb.deleteLeading(1);
    }
    else if (!path.endsWith("/") && !tb.startsWith("/")) {
      path.appendChar('/');
    }
    path.appendEncoded(tb.getValue());
  }

  /**
   * Priority is DriveId, then GroupId, then SiteId, then the signed-in user's drive; DriveId uses
   * "/drives/{id}", while the others name the default "/drive" of that group, site or user.
   */
  private void buildDrivePath(TextBuffer path) {
    if (driveId.length() > 0) {
      path.setValue("/drives/");
      path.appendEncoded(driveId.getValue());
    }
    else if (groupId.length() > 0) {
      path.setValue("/groups/");
      path.appendEncoded(groupId.getValue());
      path.append("/drive");
    }
    else if (siteId.length() > 0) {
      path.setValue("/sites/");
      path.appendEncoded(siteId.getValue());
      path.append("/drive");
    }
    else
      path.setValue("/me/drive");
  }

  /**
   * Uses the current selection, including relativePath.
   */
  private void buildItemPath(String action, String itemName, TextBuffer path) {
    buildPath(action, getRemoteId(), getRemotePath(), relativePath.getValue(), itemName, path);
  }

  /**
   * Takes an explicit ID or path and never adds relativePath or an item name.
   */
  private void buildResourcePath(String action, String itemId, String subPath, TextBuffer path) {
    buildPath(action, itemId, subPath, "", "", path);
  }

  /**
   * An ID selection ("/items/{id}") wins over a path selection ("/root:" plus the path). An action
   * on a colon path is closed with ":", so RemotePath "Docs" with "children" gives
   * "/me/drive/root:/Docs:/children", while RemoteId "X" gives "/me/drive/items/X/children".
   */
  private void buildPath(String action, String remoteId, String remotePath, String relativePath,
                         String itemName, TextBuffer path) {
    buildDrivePath(path);

    if (lengthOf(remoteId) > 0) {
      path.append("/items/");
      path.appendEncoded(remoteId);
      appendPath(relativePath, path);
    }
    else if (lengthOf(remotePath) > 0) {
      path.append("/root");
      appendPath(remotePath, path);
    }
    else
      path.append("/root");

    appendPath(itemName, path);

    if (lengthOf(action) > 0) {
      if (path.contains(":")) {
        if (path.endsWith("/")) {
          path.keepRange(0, path.length() - 1);
        }
        path.appendChar(':');
      }
      if (!path.endsWith("/")) {
        path.appendChar('/');
      }
      path.append(action);
    }
  }

  /**
   * Copy and move share this body. A copy adds "Prefer: respond-async" to the extra headers, posts
   * to the "copy" action and then needs a Location header; a move patches the item itself. The
   * previous headers are restored in a finally block even when the request fails.
   */
  private void copyOrMove(String parentId, String newName, boolean isCopy) {
    TextBuffer path = new TextBuffer();
    TextBuffer tmpHeaders = new TextBuffer();
    TextBuffer oldHeaders = new TextBuffer();
    oldHeaders.setValue(getOtherHeaders());
    tmpHeaders.setValue(getOtherHeaders());

    //prepare for async copy
    if (isCopy) {
      if (tmpHeaders.length() > 0) {
        // A line break is added before appending, so the new header does not run into the last
        // existing one.
        if (!tmpHeaders.endsWith("\r\n")) {
          tmpHeaders.append("\r\n");
        }
      }
      tmpHeaders.append("Prefer: respond-async\r\n");
    }

    buildItemPath((isCopy ? "copy" : ""), "", path);
    updateConflictBehavior();
    beginJsonBody();
    jsonWriter.beginObject();
    jsonWriter.writeProperty("@microsoft.graph.conflictBehavior", conflictBehavior.getValue(), 2);
    if (isCopy) {
      // A move never writes a name, so it keeps the item's current name.
      writeOptionalProperty("name", newName, 2);
    }
    if (lengthOf(parentId) > 0) {
      TextBuffer oldDriveId = new TextBuffer();
      TextBuffer tmpParentId = new TextBuffer();
      tmpParentId.setValue(parentId);
      jsonWriter.writeName("parentReference");
      jsonWriter.beginObject();

      // The drive ID is swapped so that resolveRootId queries the target drive's root; the finally
      // block restores it even if that lookup fails.
      if (isCopy && (copyToDrive.length() > 0)) {
        jsonWriter.writeProperty("driveId", copyToDrive.getValue(), 2);
        oldDriveId.setValue(driveId.getValue());
        driveId.setValue(copyToDrive.getValue());
      }
      try {
        resolveRootId(tmpParentId);
      }
      finally {
        if (isCopy && (copyToDrive.length() > 0)) {
          driveId.setValue(oldDriveId.getValue());
        }
      }
      jsonWriter.writeProperty("id", tmpParentId.getValue(), 2);
      jsonWriter.endObject();
    }
    jsonWriter.endObject();
    try {
      setOtherHeaders(tmpHeaders.getValue());
      request(path.getValue(), (isCopy ? 2 : 7), jsonWriter.getJson());
    }
    finally {
      setOtherHeaders(oldHeaders.getValue());
    }
    if (isCopy) {
      // The monitor URL that checkCopyStatus later polls comes from the Location header; without
      // it the call throws 600.
      copyStatusUrl.setValue(getResponseHeader("Location"));
      if (copyStatusUrl.length() == 0) {
        throw new ServiceException(600, "Server did not return copy status monitor URL.");
      }
    }
  }

  /**
   * Sends a GET on the item's "content" action, streaming the result. A Range header is added when
   * uploadOffset is positive or a Range setting exists. The old headers are restored and
   * finishDownload runs in a finally block before the body is read into Content.
   */
  private void downloadContent(long startOffset) {
    TextBuffer path = new TextBuffer();
    TextBuffer tmpHeaders = new TextBuffer();
    TextBuffer oldHeaders = new TextBuffer();
    TextBuffer rangeVal = new TextBuffer();
    oldHeaders.setValue(getOtherHeaders());

    try {
      buildItemPath("content", "", path);
      setStreamingDownload(true);

      if ((uploadOffset > 0) || (range.length() > 0)) {
        //request a byte range
        tmpHeaders.setValue(getOtherHeaders());

        if (tmpHeaders.length() > 0) {
          if (!tmpHeaders.endsWith("\r\n")) {
            tmpHeaders.append("\r\n");
          }
        }
        buildRangeHeader(rangeVal);
        tmpHeaders.append("Range: ");
        tmpHeaders.appendRaw(rangeVal.getRaw());
        tmpHeaders.append("\r\n");

        setOtherHeaders(tmpHeaders.getValue());
      }
      prepareDownload(true, startOffset);
      executeTextRequest(path.getValue(), 1, "", false);
    }
    finally {
      setOtherHeaders(oldHeaders.getValue());
      finishDownload();
    }
    readResponseInto(content, true);
  }

  /**
   * Maps the quota state text to 0 to 2; any other text, including an empty one, gives 3.
   */
  private int parseQuotaState(String value) {
    if (compareText(value, "normal") == 0) {
      return 0;
    }
    else if (compareText(value, "nearing") == 0) {
      return 1;
    }
    else if (compareText(value, "critical") == 0) {
      return 2;
    }
    else {
      return 3;
    }
  }

  /**
   * "personal" gives 0 and "business" gives 1; every other drive type gives 2.
   */
  private int parseDriveType(String value) {
    if (compareText(value, "personal") == 0) {
      return 0;
    }
    else if (compareText(value, "business") == 0) {
      return 1;
    }
    else {
      return 2;
    }
  }

  /**
   * Returns the first item that matches, or null. With a non-empty ID, each item is checked by ID
   * first and then by path; with an empty ID, only paths are compared.
   */
  private DriveItemResource findItem(String id, String path) {
    boolean idFirst = (lengthOf(id) > 0);
    DriveItemResource item;

    for (int i = 0; i < items.size(); i++) {
      item = (DriveItemResource)items.get(i);
      if (idFirst) {
        if (compareText(id, item.getId()) == 0) {
          return item;
        }
      }
      if (compareText(path, item.getPath()) == 0) {
        return item;
      }
    }
    return null;
  }

  /**
   * Builds the same kind of path as buildItemPath but from the given values, then parses the reply
   * into the caller's item.
   */
  protected void loadResource(String remoteId, String remotePath, String relativePath, DriveItemResource item) {
    TextBuffer path = new TextBuffer();
    buildPath("", remoteId, remotePath, relativePath, "", path);

    request(path.getValue(), 1, "");
    parseItem("/json", item);
  }


  private void appendSiteIds(TextBuffer out) {
    TextBuffer url = new TextBuffer();
    StringList strList = new StringList();
    int total;

    url.setValue("/sites");
    if (siteId.length() > 0) {
      url.appendFormat("/%s/sites", new Object[]{siteId.getValue()});
    }
    else {
      addQueryParam("search", "");
    }
    addQueryParam("$select", "id");
    request(url.getValue(), 1, "");
    selectJsonPath("/json/value");
    total = jsonChildCount();

    while (total > 0) {
      // JSON array items here are addressed from 1 up to the child count.
      for (int i = 1; i <= total; i++) {
        selectJsonArrayItem("/json/value", i, "/id");
        strList.add(jsonValue());
      }
      // The next link is read straight into url and requested as an absolute URL, without custom
      // parameters.
      if (readJsonValue("/json/@odata.nextLink", url)) {
        nextPageUrl = true;
        urlAbsolute = true;
        request(url.getValue(), 1, "");
        selectJsonPath("/json/value");
        total = jsonChildCount();
      }
      else
        total = 0;
    }
    join(strList, ";", out);
  }

  private void appendGroupIds(TextBuffer out) {
    TextBuffer url = new TextBuffer();
    StringList strList = new StringList();
    int total;

    url.setValue("/me/memberOf");
    addQueryParam("$select", "id");
    request(url.getValue(), 1, "");
    selectJsonPath("/json/value");
    total = jsonChildCount();
    while (total > 0) {
      for (int i = 1; i <= total; i++) {
        selectJsonArrayItem("/json/value", i, "/@odata.type");
        if (compareText("#microsoft.graph.group", jsonValue()) == 0) {
          selectJsonArrayItem("/json/value", i, "/id");
          strList.add(jsonValue());
        }
      }
      if (readJsonValue("/json/@odata.nextLink", url)) {
        nextPageUrl = true;
        urlAbsolute = true;
        request(url.getValue(), 1, "");
        selectJsonPath("/json/value");
        total = jsonChildCount();
      }
      else
        total = 0;
    }
    join(strList, ";", out);
  }


  /**
   * A stored link for the kind is requested as it is, with no $top; otherwise a fresh path is
   * built and $top is added. After the reply, the next-page or delta link for that kind is stored
   * so the next call continues from there.
   */
  private void listPage(int listKind, String phrase) {
    TextBuffer path = new TextBuffer();
    boolean isPageUrl = true;

    //listDelta = 0, listChildren = 1, search = 2
    switch (listKind) {
      case 0: {
        // "latest" is not a link: it becomes the token query parameter and is cleared, so a fresh
        // delta path is built below.
        if (skipToken.isEqualIgnoreCase("latest")) {
          addQueryParam("token", "latest");
          skipToken.clear();
        }

        if (skipToken.length() > 0) {
          path.setValue(skipToken.getValue());
        }
        else if (deltaLink.length() > 0) {
          path.setValue(deltaLink.getValue());
        }
        else {
          buildResourcePath("delta", "", "", path);
          isPageUrl = false;
        }
        break;
      }
      case 1: {
        if (childrenNextLink.length() > 0) {
          path.setValue(childrenNextLink.getValue());
        }
        else {
          buildItemPath("children", "", path);
          isPageUrl = false;
        }
        break;
      }
      case 2: {
        if (searchNextLink.length() > 0) {
          path.setValue(searchNextLink.getValue());
        }
        else {
          buildItemPath("search", "", path);
          // The encoded phrase is placed inside the search action as "(q='phrase')".
          path.append("(q='");
          path.appendEncoded(phrase);
          path.append("')");
          isPageUrl = false;
        }
        break;
      }
    }

    if (!isPageUrl && (maxResults > 0)) {
      addIntQueryParam("$top", maxResults);
    }

    // A stored link is a complete URL that already carries its query, so both flags make buildUrl
    // use it unchanged.
    nextPageUrl = isPageUrl;
    urlAbsolute = isPageUrl;

    request(path.getValue(), 1, "");

    // Results are appended only when appendResults is on, the previous listing was of the same
    // kind, and this call followed a stored link. For example, a search between two children pages
    // starts the collection anew.
    if (!appendResults || (lastListKind != listKind) || !isPageUrl) {
      items.clear();
    }
    addItems();
    //cache update urls
    switch (listKind) {
      case 0: {
        // On a middle page only the next link is set; on the last page the delta link is stored,
        // and because of the setters' exclusion only one of the two stays non-empty.
        setSkipToken(hasJsonPath("/json/@odata.nextLink") ? jsonValue() : "");
        setDeltaLink(hasJsonPath("/json/@odata.deltaLink") ? jsonValue() : "");
        break;
      }
      case 1: setChildrenNextLink(hasJsonPath("/json/@odata.nextLink") ? jsonValue() : ""); break;
      case 2: setSearchNextLink(hasJsonPath("/json/@odata.nextLink") ? jsonValue() : ""); break;
    }
    // Recorded only after a successful reply, so a failed call does not change the append decision
    // for the next one.
    lastListKind = listKind;
  }

  /**
   * Appends without clearing; listDrives decides beforehand whether to clear.
   */
  private void addDrives() 
  {
    DriveEntry tmpDrive;
    TextBuffer path = new TextBuffer();
    int total;

    selectJsonPath("/json/value");
    total = jsonChildCount();

    for (int i = 1; i <= total; i++) {
      tmpDrive = new DriveEntry();
      // Builds 1-based element paths such as "/json/value/[1]".
      path.format("/json/value/[%d]", new Object[]{Integer.valueOf(i)});
      parseDrive(path.getValue(), tmpDrive);
      drives.add(tmpDrive);
      onDrive(tmpDrive.getId(), tmpDrive.getName(),
        tmpDrive.getDescription(), tmpDrive.getDriveType(),
        tmpDrive.getOwnerId(), tmpDrive.getOwnerName());
    }
  }

  /**
   * Only fields present in the JSON are set, so absent ones keep the DriveEntry defaults. Group
   * owner fields are read after user owner fields and win when both exist.
   */
  private void parseDrive(String pathPrefix, DriveEntry item) {
    if (hasJsonValue(pathPrefix, "/quota/deleted")) {
      item.setQuotaDeleted(jsonLong());
    }
    if (hasJsonValue(pathPrefix, "/description")) {
      item.setDescription(jsonValue());
    }
    if (hasJsonValue(pathPrefix, "/id")) {
      item.setId(jsonValue());
    }
    if (hasJsonValue(pathPrefix, "/name")) {
      item.setName(jsonValue());
    }
    if (hasJsonValue(pathPrefix, "/owner/user/id")) {
      item.setOwnerId(jsonValue());
    }
    if (hasJsonValue(pathPrefix, "/owner/user/displayName")) {
      item.setOwnerName(jsonValue());
    }
    if (hasJsonValue(pathPrefix, "/owner/group/id")) {
      item.setOwnerId(jsonValue());
    }
    if (hasJsonValue(pathPrefix, "/owner/group/displayName")) {
      item.setOwnerName(jsonValue());
    }
    if (hasJsonValue(pathPrefix, "/quota/remaining")) {
      item.setQuotaRemaining(jsonLong());
    }
    if (hasJsonValue(pathPrefix, "/quota/state")) {
      item.setQuotaState(parseQuotaState(jsonValue()));
    }
    if (hasJsonValue(pathPrefix, "/quota/total")) {
      item.setQuotaTotal(jsonLong());
    }
    if (hasJsonValue(pathPrefix, "/driveType")) {
      item.setDriveType(parseDriveType(jsonValue()));
    }
    if (hasJsonValue(pathPrefix, "/quota/used")) {
      item.setQuotaUsed(jsonLong());
    }
  }

  /**
   * Like addDrives, appends one parsed item per array element and reports each to the listener.
   */
  private void addItems() 
  {
    DriveItemResource tmpItem;
    TextBuffer path = new TextBuffer();
    int total;

    selectJsonPath("/json/value");
    total = jsonChildCount();
    for (int i = 1; i <= total; i++) {
      tmpItem = new DriveItemResource();
      path.format("/json/value/[%d]", new Object[]{Integer.valueOf(i)});
      parseItem(path.getValue(), tmpItem);
      items.add(tmpItem);
      onResource(tmpItem.getId(), tmpItem.getName(), tmpItem.getPath(), tmpItem.getDescription(), tmpItem.getType(),
        tmpItem.getCreatedTime(), tmpItem.getModifiedTime(), tmpItem.getSize(),
        tmpItem.getETag(), tmpItem.isDeleted());
    }
  }

  /**
   * Fills the item from whichever JSON fields exist. deleted is true when a "deleted" member
   * exists, and type is 0 when a "file" member exists and 1 otherwise.
   */
  private void parseItem(String pathPrefix, DriveItemResource item) {
    TextBuffer path = new TextBuffer();

    if (hasJsonValue(pathPrefix, "/folder/childCount")) {
      item.setChildCount(jsonInt());
    }
    if (hasJsonValue(pathPrefix, "/fileSystemInfo/createdDateTime")) {
      item.setClientCreatedTime(jsonValue());
    }
    if (hasJsonValue(pathPrefix, "/fileSystemInfo/lastModifiedDateTime")) {
      item.setClientModifiedTime(jsonValue());
    }
    if (hasJsonValue(pathPrefix, "/file/hashes/crc32Hash")) {
      item.setCrc32Hash(jsonValue());
    }
    if (hasJsonValue(pathPrefix, "/createdDateTime")) {
      item.setCreatedTime(jsonValue());
    }
    item.setDeleted(hasJsonValue(pathPrefix, "/deleted"));
    if (hasJsonValue(pathPrefix, "/description")) {
      item.setDescription(jsonValue());
    }
    if (hasJsonValue(pathPrefix, "/parentReference/driveId")) {
      item.setDriveId(jsonValue());
    }
    if (hasJsonValue(pathPrefix, "/eTag")) {
      item.setETag(jsonValue());
    }
    if (hasJsonValue(pathPrefix, "/id")) {
      item.setId(jsonValue());
    }
    if (hasJsonValue(pathPrefix, "/file/mimeType")) {
      item.setMimeType(jsonValue());
    }
    if (hasJsonValue(pathPrefix, "/lastModifiedDateTime")) {
      item.setModifiedTime(jsonValue());
    }
    if (hasJsonValue(pathPrefix, "/name")) {
      item.setName(jsonValue());
    }
    if (hasJsonValue(pathPrefix, "/parentReference/id")) {
      item.setParentId(jsonValue());
    }
    // Reset first, so an item without a parent path ends up with an empty path.
    item.setPath("");
    if (hasJsonValue(pathPrefix, "/parentReference/path")) {
      path.setValue(jsonValue());
      // The parent path is the text after the first colon: "/drive/root:/Docs" gives "/Docs" and
      // the item path "/Docs/a.txt"; "/drive/root:" gives an empty parent and "/a.txt".
      item.setParentPath(path.substringFrom(path.indexOf(':') + 1));
      if (path.length() > 0) {
        path.format("%s/%s", new Object[] {item.getParentPath(), item.getName()});
        item.setPath(path.getValue());
      }
    }
    if (hasJsonValue(pathPrefix, "/file/hashes/quickXorHash")) {
      item.setQuickXorHash(jsonValue());
    }
    if (hasJsonValue(pathPrefix, "/file/hashes/sha1Hash")) {
      item.setSha1Hash(jsonValue());
    }
    if (hasJsonValue(pathPrefix, "/size")) {
      item.setSize(jsonLong());
    }
    item.setType((hasJsonValue(pathPrefix, "/file") ? 0 : 1));
    if (hasJsonValue(pathPrefix, "/webUrl")) {
      item.setWebUrl(jsonValue());
    }

    // pick the first hash algorithm that has a value
    for (int algorithm = 2; algorithm >= 0; algorithm--) {
      item.setHashAlgorithm(algorithm);
      if (lengthOf(item.getHash()) > 0) {
        break;
      }
    }
  }

  /**
   * Reads the session's expiry and its first expected range, such as "327680-" or "0-319", and
   * sets uploadOffset to the number before the dash, here 327680. A missing range or one that
   * starts with "-" throws 600.
   */
  private void parseUploadRanges() {
    TextBuffer nextRange = new TextBuffer();
    int dashIdx;
    jsonReader.select("/json/expirationDateTime");
    uploadExpDate.setValue(jsonReader.getText());

    jsonReader.select("/json/nextExpectedRanges/[1]");
    nextRange.setValue(jsonReader.getText());

    dashIdx = nextRange.indexOf('-');
    if (dashIdx > 0) {
      nextRange.keepRange(0, dashIdx);
      uploadOffset = nextRange.toLong();
    }
    else {
      throw new ServiceException(600, "Could not parse upload response.");
    }
  }


  /**
   * Precedence is rename, then replace when the inherited overwrite flag is set, otherwise fail.
   */
  private void updateConflictBehavior() {
    conflictBehavior.setValue((renameIfExists ? "rename" : (overwrite ? "replace" : "fail")));
  }

  /**
   * Opens an upload session and stores its URL in resumeUrl and its expiry in uploadExpDate. An
   * existing item is addressed by its path, sent with "If-Match" on its eTag and always "replace";
   * a new item is placed under the selected folder using the computed conflict behavior, its name
   * and client timestamps.
   */
  private void createUploadSession(DriveItemResource item, boolean isNewItem) {
    TextBuffer path = new TextBuffer();
    TextBuffer tmpHeaders = new TextBuffer();
    TextBuffer oldHeaders = new TextBuffer();

    oldHeaders.setValue(getOtherHeaders());
    tmpHeaders.setValue(getOtherHeaders());

    if (tmpHeaders.length() > 0) {
      if (!tmpHeaders.endsWith("\r\n")) {
        tmpHeaders.append("\r\n");
      }
    }
    if (!isNewItem && (lengthOf(item.getETag()) > 0)) {
      tmpHeaders.appendFormat("If-Match: %s\r\n", new Object[]{item.getETag()});
    }

    if (isNewItem) {
      buildItemPath("createUploadSession", item.getName(), path);
    }
    else
      buildResourcePath("createUploadSession", "", item.getPath(), path);

    updateConflictBehavior();
    beginJsonBody();
    jsonWriter.beginObject();
    jsonWriter.writeName("item");
    jsonWriter.beginObject();

    jsonWriter.writeProperty("@microsoft.graph.conflictBehavior", (isNewItem ? conflictBehavior.getValue() : "replace"), 2);

    if (isNewItem) {
      jsonWriter.writeProperty("name", item.getName(), 2);
      if ((clientCreatedTime.length() > 0) || (clientModifiedTime.length() > 0)) {
        jsonWriter.writeName("fileSystemInfo");
        jsonWriter.beginObject();

        writeOptionalProperty("createdDateTime", clientCreatedTime.getValue(), 2);
        writeOptionalProperty("lastModifiedDateTime", clientModifiedTime.getValue(), 2);
        jsonWriter.endObject();
      }
    }

    jsonWriter.endObject();
    jsonWriter.endObject();
    try {
      setOtherHeaders(tmpHeaders.getValue());
      request(path.getValue(), 2, jsonWriter.getJson());
    }
    finally {
      setOtherHeaders(oldHeaders.getValue());
    }

    // Both fields must be present; if either is missing the call throws 600, even though the
    // request itself succeeded.
    if (readJsonValue("/json/expirationDateTime", uploadExpDate) &&
        readJsonValue("/json/uploadUrl", resumeUrl)) {
      return;
    }
    throw new ServiceException(600, "Failed to create upload session.");
  }


  /**
   * Costs an extra GET with "$select=id" on the drive root, whose ID then replaces the literal
   * "root" in the buffer.
   */
  private void resolveRootId(TextBuffer id) {
    // only "root" is replaced with the ID of the drive's root folder
    if (!id.isEqualIgnoreCase("root")) {
      return;
    }
    TextBuffer path = new TextBuffer();
    buildDrivePath(path);
    path.append("/root");

    addQueryParam("$select", "id");

    request(path.getValue(), 1, "");
    selectJsonPath("/json/id");
    id.setValue(jsonValue());
  }

  /**
   * Despite its name, startOffset holds the total byte count to send. Folders, and existing files
   * with no content, are skipped. Empty content is sent directly with the conflict behavior as a
   * query parameter; anything else goes through an upload session, in blocks when resumable and as
   * one chunk otherwise. Content type, headers, transfer mode and request state are restored in
   * finally.
   */
  private void uploadItemContent(DriveItemResource item, boolean isNewItem) {
    // Resuming (resumableUpload with a positive uploadOffset) needs the session URL from an
    // earlier upload.
    if (resumableUpload && (uploadOffset > 0) && (resumeUrl.length() == 0)) {
      throw new ServiceException(609, "ResumeURL must be set before attempting to resume an upload.");
    }
    checkNotBusy();
    TextBuffer path = new TextBuffer();
    boolean resumed = false;
    long startOffset = contentLength(content);

    if ((item.getType() != 0) || ((startOffset == 0) && !isNewItem)) {
      return;
    }

    // With spooling on, the content or upload source is written to a temp file whose length
    // becomes the size; the resumed flag marks that file for deletion in finally.
    if ((startOffset > 0) || (uploadSource != null)) {
      if (isSpoolingEnabled()) {
        createTempFilePath(path);
        writeTempFile(path.getValue(), true, content, uploadSource);
        resumed = true;
        startOffset = fileLength(path.getValue());
      }
    }

    TextBuffer oldContentType = new TextBuffer();
    TextBuffer oldHeaders = new TextBuffer();
    int oldMode = getTransferMode();
    try {

      oldContentType.setValue(getContentType());
      oldHeaders.setValue(getOtherHeaders());

      resetRequestHeaders();
      // While this is true, executeRequest keeps the request headers between calls, so block
      // requests keep their settings.
      uploading = true;

      if (startOffset == 0) {
        TextBuffer contentPath = new TextBuffer();
        buildItemPath("content", item.getName(), contentPath);

        updateConflictBehavior();
        addQueryParam("@microsoft.graph.conflictBehavior", conflictBehavior.getValue());
        setContentType("application/octet-stream");

        try {
          setUploadLength(0);
          request(contentPath.getValue(), 5, "");
        }
        finally {
          finishUpload();
        }
      }
      else
      {
        // A new session is created unless an interrupted resumable upload is being continued, in
        // which case the stored resumeUrl is reused.
        if (!resumableUpload || (uploadOffset <= 0)) {//not resuming
          createUploadSession(item, isNewItem);
        }
        setContentType("application/octet-stream");
        if (resumableUpload) {
          setTransferMode(0);
          uploadInBlocks(startOffset, content, path.getValue());
        }
        else
          uploadChunk(startOffset, path.getValue());
      }
    }
    finally {
      if (resumed) {
        deleteFile(path.getValue());
      }
      setContentType(oldContentType.getValue());
      setOtherHeaders(oldHeaders.getValue());

      setTransferMode(oldMode);

      uploading = false;
      resetRequestState();
    }
  }

  /**
   * Operations that act on an existing item require RemoteId or RemotePath; otherwise they throw
   * 604.
   */
  private void ensureSelected() {
    if ((remoteId.length() == 0) &&
        (remotePath.length() == 0)) {
      throw new ServiceException(604, "A resource must be selected using RemoteId or RemotePath before attempting this operation.");
    }
  }

  /**
   * Writes the item's name, description, parent and client timestamps. The parent is sent by ID
   * ("root" resolved first) or, without one, as the path "/drive/root:" plus the parent path.
   * "If-Match" carries the eTag, and after success the client timestamps are copied into the item.
   */
  private void patchItem(DriveItemResource item) {//on success, metadata is updated
    TextBuffer path = new TextBuffer();
    TextBuffer tmpHeaders = new TextBuffer();
    TextBuffer oldHeaders = new TextBuffer();

    TextBuffer tmpId = new TextBuffer();

    oldHeaders.setValue(getOtherHeaders());
    tmpHeaders.setValue(getOtherHeaders());

    if (tmpHeaders.length() > 0) {
      if (!tmpHeaders.endsWith("\r\n")) {
        tmpHeaders.append("\r\n");
      }
    }
    if (lengthOf(item.getETag()) > 0) {
      tmpHeaders.appendFormat("If-Match: %s\r\n", new Object[]{item.getETag()});
    }

    buildResourcePath("", item.getId(), item.getPath(), path);
    updateConflictBehavior();
    beginJsonBody();

    jsonWriter.beginObject();
    jsonWriter.writeProperty("@microsoft.graph.conflictBehavior", conflictBehavior.getValue(), 2);
    jsonWriter.writeProperty("name", item.getName(), 2);
    writeOptionalProperty("description", item.getDescription(), 2);
    tmpId.setValue(item.getParentId());

    resolveRootId(tmpId);
    if (tmpId.length() > 0) {
      jsonWriter.writeName("parentReference");
      jsonWriter.beginObject();
      jsonWriter.writeProperty("id", tmpId.getValue(), 2);
      jsonWriter.endObject();
    }
    else if (lengthOf(item.getParentPath()) > 0) {
      tmpId.setValue("/drive/root:");
      tmpId.append(item.getParentPath());
      jsonWriter.writeName("parentReference");
      jsonWriter.beginObject();
      jsonWriter.writeProperty("path", tmpId.getValue(), 2);
      jsonWriter.endObject();
    }
    if ((clientCreatedTime.length() > 0) || (clientModifiedTime.length() > 0)) {
      jsonWriter.writeName("fileSystemInfo");
      jsonWriter.beginObject();

      writeOptionalProperty("createdDateTime", clientCreatedTime.getValue(), 2);
      writeOptionalProperty("lastModifiedDateTime", clientModifiedTime.getValue(), 2);

      jsonWriter.endObject();
    }
    jsonWriter.endObject();
    try {
      setOtherHeaders(tmpHeaders.getValue());
      request(path.getValue(), 7, jsonWriter.getJson());
    }
    finally {
      setOtherHeaders(oldHeaders.getValue());
    }
    if (clientCreatedTime.length() > 0) {//update metadata
      item.setClientCreatedTime(clientCreatedTime.getValue());
    }
    if (clientModifiedTime.length() > 0) {
      item.setClientModifiedTime(clientModifiedTime.getValue());
    }
  }


  /**
   * Sends the whole content in one request whose range covers every byte; for 500 bytes that is
   * "bytes 0-499/500". From memory with empty content it sends nothing.
   */
  private void uploadChunk(long uploadSize, String tempPath) {
    addContentRange(0L, uploadSize - 1, uploadSize);
    boolean fromMemory = isMemorySource(tempPath);

    if ((fromMemory) && (content.length() == 0)) {
      return;
    }

    try {
      setUploadLength(uploadSize);

      pathAbsolute = true;
      urlAbsolute = true;
      noContentType = true;
      if (fromMemory) {
        executeRequest(resumeUrl.getValue(), 5, content.getBytes(), content.length(), true);
      }
      else
        request(resumeUrl.getValue(), 5, "");
    }
    finally {
      finishUpload();
    }
  }

  /**
   * Called for each block of a resumable upload. uploadOffset is first set to total, but a 202
   * reply means more bytes are expected, and parseUploadRanges then takes the offset from the
   * server's next range.
   */
  @Override
  protected void uploadBlock(ByteBuffer block, long total)
  {
    pathAbsolute = true;
    urlAbsolute = true;
    noContentType = true;
    // Range runs from the current offset to offset+length-1, then the total. For example offset 0
    // and a 320 byte block of 1000 give "bytes 0-319/1000".
    addContentRange(uploadOffset, uploadOffset + block.length() - 1, total);
    executeRequest(resumeUrl.getValue(), 5, block.getBytes(), block.length(), true);
    uploadOffset = total;
    TextBuffer status = new TextBuffer();
    status.setRaw(getStatusLine());
    if (status.contains("202")) {
      parseUploadRanges();
    }
  }


  /**
   * setOtherHeaders replaces all extra headers with this single Content-Range line; callers
   * restore the saved headers afterwards.
   */
  private void addContentRange(long startIndex, long endIndex, long total) {
    TextBuffer tb = new TextBuffer();
    tb.append("Content-Range: bytes ");
    tb.appendNumber(startIndex);
    tb.appendChar('-');
    tb.appendNumber(endIndex);
    tb.appendChar('/');
    tb.appendNumber(total);
    tb.append("\r\n");
    setOtherHeaders(tb.getValue());
  }

  /**
   * A relative path gets endpoint plus "/v1.0" in front; an absolute one is used as given.
   * Next-page URLs stop after normalizing. Otherwise custom pairs are added, any query string
   * already in the URL is split into parameters and removed, and every parameter is appended
   * encoded, for example "children?x=1" with a queued "$top" yielding "$top" before "x".
   */
  private void buildUrl(String relPath, TextBuffer target) {
    int queryIndex;
    if (!urlAbsolute) {
      target.setValue(endpoint.getValue());
      target.append("/v1.0");
    }

    target.append(relPath);
    target.normalize();

    if (nextPageUrl) {
      return;
    }
    for (int i = 0; i < headers.size(); i++) {
      NameValue nvHeader = (NameValue)headers.get(i);
      addQueryParam(nvHeader.getName(), nvHeader.getValue());
    }
    queryIndex = target.indexOf('?');
    if (queryIndex > -1) {
      StringList querySet = new StringList();
      split(target.substringFrom(queryIndex + 1), "&", querySet);
      target.keepRange(0, queryIndex);
      TextBuffer pair = new TextBuffer();
      TextBuffer value = new TextBuffer();
      for (int i = 0; i < querySet.size(); i++) {
        pair.setValue(querySet.get(i));
        int kvIndex = pair.indexOf('=');
        // "x=1" splits into name "x" and value "1"; "=v" has no name and is dropped; "flag"
        // without "=" keeps the whole text as the name with an empty value.
        if ((kvIndex >= 0) && (kvIndex < pair.length() - 1)) {
          if (kvIndex <= 0) {//invalid name
            continue;
          }
          //value is after the = sign
          value.setValue(pair.substringFrom(kvIndex + 1));
          pair.keepRange(0, kvIndex);
        }
        else
          value.clear();

        // Query pairs in an absolute URL arrive already encoded, so they are decoded first, and
        // the value is re-encoded only when it needs it, so it is not encoded twice when appended
        // below.
        if (pathAbsolute) {
          pair.urlDecode();
          value.urlDecode();
          if (StringUtil.needsEncoding(value.getRaw())) {
            value.setEncoded(value.getRaw());
          }
        }
        addQueryParam(pair.getValue(), value.getValue());
      }
    }
    for (int i = 0; i < queryParams.size(); i++) {
      NameValue param = (NameValue)queryParams.get(i);
      target.appendChar((i > 0 ? '&' : '?'));
      target.appendEncoded(param.getName());
      target.appendChar('=');
      target.appendEncoded(param.getValue());
    }
  }


  @Override
  protected void executeRequest(String relPath, int method, byte data[], int len, boolean doNotParse) {
    TextBuffer url = new TextBuffer();
    TextBuffer oldContentType = new TextBuffer();
    // A negative length means the whole array is sent.
    if (len < 0) {//assume the entire array is used
      len = data.length;
    }
    try {
      // The saved override is restored only if it was non-empty; an empty one stays blanked.
      if (noContentType) {
        oldContentType.setValue(getContentTypeOverride());
        setContentTypeOverride("");
      }
      buildUrl(relPath, url);
      setRequestUrl(url.getValue());
      setRequestBody(data, 0, len);
      performRequest(method, doNotParse);
    }
    finally {
      if (oldContentType.length() > 0) {//was modified
        setContentTypeOverride(oldContentType.getValue());
      }
      // Block uploads keep their headers between requests; every other request starts the next one
      // with fresh headers.
      if (!uploading) {
        resetRequestHeaders();
      }
      clearRequestParams();
      resetRequestState();
    }
  }

  @Override
  protected void resetRequestState() {
    // Clears the four one-shot flags, then the base class state; executeRequest calls this after
    // every request.
    nextPageUrl =
    urlAbsolute =
    noContentType =
    pathAbsolute = false;
    super.resetRequestState();
  }

  /**
   * Builds "Server Error [code]: message" from the JSON error, or uses the raw body if parsing
   * throws. A message containing "accessDenied", "unauthenticated" or "Unauthorized" throws 603;
   * any other throws 600.
   */
  @Override
  protected void raiseServerError(TextBuffer body)
  {
    TextBuffer message = new TextBuffer();
    resetJsonReader();

    try {//try to get detailed error
      jsonReader.setInput(body.getValue());
      jsonReader.parse();
      message.setValue("Server Error");

      if (hasJsonPath("/json/error/code")) {
        message.appendFormat(" [%s]: ", new Object[]{jsonValue()});
      }
      else
        message.append(": ");
      jsonReader.select("/json/error/message");
      message.append(jsonReader.getText());
    }
    catch(Exception e) {
      message.setRaw(body.getRaw());
    }
    if (message.contains("accessDenied") ||
        message.contains("unauthenticated") ||
        message.contains("Unauthorized")) {
      throw new ServiceException(603, message.getValue());
    }
    else
      throw new ServiceException(600, message.getValue());
  }

  //ProgressListener methods

  @Override
  public void onDrive(String id, String name, String description, int driveType, String ownerId, String ownerName) {
    // Forwarded to the listener only when one was given to the constructor.
    if (progressListener != null) {
      progressListener.onDrive(id, name, description, driveType, ownerId, ownerName);
    }
  }

  @Override
  public void onStatus(int chunkSize, int bytesTransferred, boolean[] cancel) {
    // The cancel array is passed through unchanged, so a listener can set its flag to signal
    // cancellation.
    if (progressListener != null) {
      progressListener.onStatus(chunkSize, bytesTransferred, cancel);
    }
  }

  @Override
  public void onResource(String id, String name, String path, String description, int type, String createdTime, String modifiedTime, long size, String eTag, boolean deleted) {
    if (progressListener != null) {
      progressListener.onResource(id, name, path, description, type, createdTime, modifiedTime, size, eTag, deleted);
    }
  }

}
