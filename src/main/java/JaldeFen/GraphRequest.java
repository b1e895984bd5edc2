package JaldeFen;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The base of the service requests: an HTTP client (java.net.http) that sends one request at a
 * time, keeps its response, reads and writes JSON bodies, moves uploads and downloads, and serves
 * settings through config. Method codes: 1 GET, 2 POST, 3 HEAD, 5 PUT, 6 DELETE, 7 PATCH.
 */
public class GraphRequest {
  /**
   * The index is the method code. The empty slots 0 and 4 have no method, and performRequest
   * refuses them.
   */
  private static final String[] METHODS = {"", "GET", "POST", "HEAD", "", "PUT", "DELETE", "PATCH"};
  /**
   * 327680 bytes is 320 KiB, the part size for block uploads and for chunked ones without a
   * fragmentSize.
   */
  protected static final int BLOCK_SIZE = 327680;

  protected Object listener;
  protected Object state;
  private HttpClient client;

  private String requestUrl = "";
  private byte[] requestBody = new byte[0];
  private String contentType = "";
  private String contentTypeOverride = "";
  private String otherHeaders = "";
  private String authorization = "";
  private int transferMode;

  private int statusCode;
  private String statusLine = "";
  private Map<String, List<String>> responseHeaders = Map.of();
  private byte[] responseBody = new byte[0];
  private boolean streamingDownload;

  /** Query parameters written into the URL (buildUrl, appendQueryParams); each is a QueryParam. */
  protected Vector queryParams = new Vector();
  protected TextBuffer scratch = new TextBuffer();
  protected JsonReader jsonReader = new JsonReader();
  protected JsonWriter jsonWriter = new JsonWriter();
  protected TextBuffer range = new TextBuffer();

  protected long uploadOffset;
  protected long uploadLength;
  protected boolean resumableUpload;
  protected boolean uploading;
  protected InputStream uploadSource;
  protected boolean overwrite;
  protected boolean appendResults;

  protected boolean chunkedUpload;
  protected boolean uploadInProgress;
  protected int fragmentSize;
  protected long fragmentOffset;
  protected InputStream inputStream;
  private boolean closeInputStream;
  /** Upload source and download target, when set. */
  protected TextBuffer localFile = new TextBuffer();
  protected String hashAlgorithm = "SHA-1";
  private String trackedTempFile;

  /**
   * fireProgress reports to this object itself, not to listener.
   */
  public GraphRequest(Object listener, Object state) {
    this.listener = listener;
    this.state = state;
  }

  //*************************************************** settings

  /**
   * Sets a setting with "Name=Value", or gives its value for "Name" or "Name[i]".
   */
  public String config(String setting) {
    // In this class, an unknown name throws ServiceException 201.
    return handleSetting(new JsonSelector(setting));
  }

  /**
   * The hook through which settings pass; here they go straight to readProperty.
   */
  protected String handleSetting(JsonSelector selector) throws ServiceException {
    return readProperty(selector);
  }

  /**
   * The settings of the base: Overwrite, AppendResults, ResumableUpload, ChunkedUpload, LocalFile
   * and Authorization (the value of the Authorization header sent with each request).
   */
  protected String readProperty(JsonSelector selector) throws ServiceException {
    // Setting a value gives "", while a query gives the value, with flags as "True" or "False".
    if (selector.matches("Overwrite")) {
      if (selector.isQuery()) {
        return overwrite ? "True" : "False";
      }
      overwrite = selector.getBoolean();
    }
    else if (selector.matches("AppendResults")) {
      if (selector.isQuery()) {
        return appendResults ? "True" : "False";
      }
      appendResults = selector.getBoolean();
    }
    else if (selector.matches("ResumableUpload")) {
      if (selector.isQuery()) {
        return resumableUpload ? "True" : "False";
      }
      resumableUpload = selector.getBoolean();
    }
    else if (selector.matches("ChunkedUpload")) {
      if (selector.isQuery()) {
        return chunkedUpload ? "True" : "False";
      }
      chunkedUpload = selector.getBoolean();
    }
    else if (selector.matches("LocalFile")) {
      if (selector.isQuery()) {
        return localFile.getValue();
      }
      localFile.setValue(selector.getString());
    }
    else if (selector.matches("Authorization")) {
      if (selector.isQuery()) {
        return authorization;
      }
      authorization = selector.getString();
    }
    else {
      throw new ServiceException(201, "Unknown setting: " + selector.getName());
    }
    return "";
  }

  /**
   * Resets the request state, headers and settings of the base.
   */
  public void reset() {
    // transferMode, fragmentSize, hashAlgorithm and the HTTP client are kept across a reset.
    resetRequestHeaders();
    clearRequestParams();
    resetRequestState();
    contentType = "";
    contentTypeOverride = "";
    authorization = "";
    overwrite = appendResults = resumableUpload = uploading = chunkedUpload = uploadInProgress = false;
    fragmentOffset = 0;
    localFile.clear();
    uploadSource = null;
    range.clear();
  }

  //*************************************************** request parts

  public String getContentType() {
    return contentType;
  }

  public void setContentType(String value) {
    // A null is stored as "", so performRequest can check lengths without null checks.
    contentType = (value == null ? "" : value);
  }

  public String getContentTypeOverride() {
    return contentTypeOverride;
  }

  public void setContentTypeOverride(String value) {
    contentTypeOverride = (value == null ? "" : value);
  }

  /**
   * Extra header lines ("Name: value\r\n") sent with each request.
   */
  public String getOtherHeaders() {
    return otherHeaders;
  }

  public void setOtherHeaders(String value) {
    otherHeaders = (value == null ? "" : value);
  }

  public String getExtraHeaders() {
    return getOtherHeaders();
  }

  public void setExtraHeaders(String value) {
    setOtherHeaders(value);
  }

  /**
   * The length of the upload the next request sends (its body makes the header).
   */
  protected void setContentLength(long length) {
    // Only uploadLength is recorded; performRequest fires upload progress once when it is above 0.
    setUploadLength(length);
  }

  public int getTransferMode() {
    return transferMode;
  }

  public void setTransferMode(int value) {
    transferMode = value;
  }

  protected void setRequestUrl(String url) {
    requestUrl = url;
  }

  protected void setRequestBody(byte[] data, int offset, int length) {
    // The body is a copy of the range. An end past the array pads with zero bytes, and an offset
    // past it throws.
    requestBody = (data == null ? new byte[0] : Arrays.copyOfRange(data, offset, offset + length));
  }

  protected void resetRequestHeaders() {
    otherHeaders = "";
  }

  protected void clearRequestParams() {
    queryParams.clear();
  }

  protected void resetRequestState() {
    // Query parameters are cleared here as well, so a state reset alone also drops them.
    clearRequestParams();
    uploadOffset = 0;
    requestBody = new byte[0];
  }

  protected void addQueryParam(String name, String value) {
    queryParams.add(new QueryParam(name, value));
  }

  protected void addIntQueryParam(String name, int value) {
    addQueryParam(name, String.valueOf(value));
  }

  protected void addOptionalQueryParam(String name, String value) {
    // A null or empty value adds nothing.
    if (lengthOf(value) > 0) {
      addQueryParam(name, value);
    }
  }

  protected int findParam(Vector list, String name) {
    for (int i = 0; i < list.size(); i++) {
      // Every item must be a NameValue; any other item throws ClassCastException.
      if (((NameValue)list.get(i)).getName().equals(name)) {
        return i;
      }
    }
    return -1;
  }

  protected boolean containsParam(Vector list, String name) {
    return findParam(list, name) >= 0;
  }

  /**
   * Adds a pair to a list; with replace, a pair of the same name takes the new value instead.
   */
  protected void addNameValue(Vector list, String name, String value, boolean replace) {
    // Only the first pair of that name is updated. Without replace, a second pair of the same name
    // is added.
    if (replace) {
      for (Object o : list) {
        if (((NameValue)o).getName().equals(name)) {
          ((NameValue)o).setValue(value);
          return;
        }
      }
    }
    list.add(new QueryParam(name, value));
  }

  /**
   * The method code of GET, POST, HEAD, PUT, DELETE or PATCH; an empty name gives the default, an
   * unknown one 0.
   */
  protected int parseHttpMethod(String name, int defaultMethod) {
    if (lengthOf(name) == 0) {
      return defaultMethod;
    }
    for (int i = 1; i < METHODS.length; i++) {
      // The name is trimmed and case is ignored, so " post " gives 2.
      if (METHODS[i].equalsIgnoreCase(name.trim())) {
        return i;
      }
    }
    return 0;
  }

  //*************************************************** sending

  /**
   * Sends a request and raises the error of an error response.
   */
  protected void request(String path, int method, String body) {
    // Unlike performRequest, an error status is raised here as a ServiceException.
    executeTextRequest(path, method, body, false);
    if (isErrorResponse()) {
      TextBuffer tb = new TextBuffer();
      readResponseBody(tb);
      processErrorResponse(tb);
    }
  }

  /**
   * Sends a request through sendBytes; an error response is raised.
   */
  protected void sendRequest(String url, int method, String body) {
    // A null body is sent as empty.
    byte[] data = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
    sendBytes(url, method, data, data.length, false);
  }

  /**
   * Sends a request whose response is the download that beginDownload got ready.
   */
  protected void sendStreamingRequest(String url, int method, String body, boolean writeOnly) {
    byte[] data = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
    sendBytes(url, method, data, data.length, writeOnly);
  }

  protected void sendBytes(String url, int method, byte[] data, int len, boolean writeOnly) {
    setRequestUrl(url);
    // A negative len sends the whole array.
    setRequestBody(data, 0, (len < 0 ? data.length : len));
    execute(method, writeOnly);
  }

  /**
   * Sends the request as set and raises the error of an error response.
   */
  protected void execute(int method, boolean writeOnly) {
    performRequest(method, writeOnly);
    if (isErrorResponse()) {
      TextBuffer tb = new TextBuffer();
      readResponseBody(tb);
      processErrorResponse(tb);
    }
  }

  /**
   * Drops the HTTP client, so the next request opens new connections.
   */
  protected void resetConnection() {
    // performRequest builds a new client on its next call.
    client = null;
  }

  protected void closeConnection() {
  }

  protected void executeTextRequest(String path, int method, String body, boolean doNotParse) {
    byte[] data = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
    executeRequest(path, method, data, data.length, doNotParse);
  }

  protected void executeRequest(String path, int method, byte[] data, int len, boolean doNotParse) {
    setRequestUrl(path);
    setRequestBody(data, 0, (len < 0 ? data.length : len));
    performRequest(method, doNotParse);
  }

  /**
   * Sends the request as set and keeps the response; an error status is kept, not raised. The
   * JSON of the response is read when first asked for, or at once unless doNotParse.
   */
  protected void performRequest(int method, boolean doNotParse) {
    // Codes 0 and 4, and anything outside 1 to 7, are refused with 202 before any connection is
    // made.
    if (method < 1 || method >= METHODS.length || METHODS[method].isEmpty()) {
      throw new ServiceException(202, "Unsupported HTTP method: " + method);
    }
    HttpRequest.Builder builder;
    try {
      // URI.create throws IllegalArgumentException for malformed text, which is turned into 202
      // here.
      builder = HttpRequest.newBuilder(URI.create(requestUrl));
    }
    catch (IllegalArgumentException e) {
      throw new ServiceException(202, "Invalid URL: " + requestUrl);
    }
    // A tracked temp file is used only when no body is set. It is forgotten in every case, so it
    // is sent at most once.
    if (requestBody.length == 0 && trackedTempFile != null) {
      requestBody = readFile(trackedTempFile);
    }
    trackedTempFile = null;
    // POST, PUT and PATCH always carry a body, even an empty one.
    boolean hasBody = requestBody.length > 0 || method == 2 || method == 5 || method == 7;
    builder.method(METHODS[method], hasBody ? HttpRequest.BodyPublishers.ofByteArray(requestBody) : HttpRequest.BodyPublishers.noBody());
    // The override wins over contentType, and neither is sent when there is no body.
    String type = (contentTypeOverride.length() > 0 ? contentTypeOverride : contentType);
    if (hasBody && type.length() > 0) {
      builder.header("Content-Type", type);
    }
    if (authorization.length() > 0) {
      builder.header("Authorization", authorization);
    }
    // Lines with no colon, or with one at the start, are skipped; each remaining line adds a
    // header instead of replacing one.
    for (String line : otherHeaders.split("\r\n")) {
      int colon = line.indexOf(':');
      if (colon > 0) {
        builder.header(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
      }
    }
    HttpResponse<byte[]> response;
    try {
      if (client == null) {
        // The client is built once and reused until resetConnection; it follows redirects.
        client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
      }
      response = client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
    }
    catch (InterruptedException e) {
      // The interrupt flag is restored so that callers can still see it.
      Thread.currentThread().interrupt();
      throw new ServiceException(600, "Request interrupted.");
    }
    catch (Exception e) {
      throw new ServiceException(600, "Request to " + requestUrl + " failed: " + e);
    }
    statusCode = response.statusCode();
    // The status line is built from the code alone and always reads HTTP/1.1.
    statusLine = "HTTP/1.1 " + statusCode;
    responseHeaders = response.headers().map();
    responseBody = response.body();

    // Upload progress is fired only for a success. uploadLength is cleared so the next request
    // does not report it again.
    if (uploadLength > 0 && !isErrorResponse()) {
      uploadLength = 0;
      fireProgress(requestBody.length, requestBody.length);
    }
    else if (streamingDownload && !isErrorResponse()) {
      fireProgress(responseBody.length, responseBody.length);
    }

    // Each response gets a fresh reader, so JSON from an earlier response never remains.
    resetJsonReader();
    jsonReader.setInput(new String(responseBody, StandardCharsets.UTF_8));
    if (!doNotParse && responseBody.length > 0) {
      try {
        jsonReader.parse();
      }
      catch (ServiceException e) {
        // not JSON: kept as text
      }
    }
  }

  /**
   * Tells the listener (this request, when it listens) how a transfer goes; a listener that sets
   * the cancel flag stops the transfer.
   */
  protected void fireProgress(int chunk, long done) {
    // The flag is passed in an array so that a listener can set it.
    boolean[] cancel = {false};
    if (this instanceof ProgressListener) {
      ((ProgressListener)this).onStatus(chunk, (int)done, cancel);
    }
    if (this instanceof ResourceListener) {
      ((ResourceListener)this).notifyProgress(chunk, (int)done, cancel);
    }
    // Both listeners are told before the cancel is raised as 601.
    if (cancel[0]) {
      throw new ServiceException(601, "The transfer was canceled.");
    }
  }

  public String getResponseHeader(String name) {
    for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
      // Names match ignoring case, and only the first value is given; a missing header gives "".
      if (header.getKey().equalsIgnoreCase(name) && !header.getValue().isEmpty()) {
        return header.getValue().get(0);
      }
    }
    return "";
  }

  public String getStatusLine() {
    return statusLine;
  }

  public boolean isErrorResponse() {
    // Before any request the code is 0, so this is false.
    return statusCode >= 400;
  }

  protected void readResponseBody(TextBuffer out) {
    out.setValue(new String(responseBody, StandardCharsets.UTF_8));
  }

  /**
   * Puts the response body, or the downloaded data, into a buffer.
   */
  protected void readResponseInto(ByteBuffer out, boolean downloaded) {
    // The downloaded flag makes no difference here.
    out.setBytes(responseBody);
  }

  protected void processErrorResponse(TextBuffer body) {
    raiseServerError(body);
  }

  protected void raiseServerError(TextBuffer body) {
    handleError(body);
  }

  protected void handleError(TextBuffer body) {
    throw new ServiceException(600, "Server Error [" + statusCode + "]: " + body.getValue());
  }

  //*************************************************** transfers

  /**
   * Gets a transfer ready: whether it downloads and whether it streams; the expected length is
   * not used.
   */
  protected void prepareTransfer(boolean download, long length, boolean streaming) {
    // Streaming is set only for a download; the expected length is ignored.
    streamingDownload = download && streaming;
  }

  protected void prepareDownload(boolean streaming, long expectedLength) {
    prepareTransfer(true, expectedLength, streaming);
  }

  /**
   * Gets a download ready: an existing LocalFile is continued from its end (fragmentOffset)
   * unless Overwrite is on.
   */
  protected void prepareDownload(boolean content) {
    java.io.File f = new java.io.File(localFile.getValue());
    // An existing 1000-byte LocalFile gives offset 1000. With Overwrite on, or no such file, the
    // offset is 0.
    fragmentOffset = (localFile.length() > 0 && !overwrite && f.exists() ? f.length() : 0);
  }

  protected void beginDownload(boolean content, long expectedLength) {
    prepareTransfer(true, expectedLength, true);
  }

  protected void endDownload() {
    streamingDownload = false;
  }

  /**
   * Puts the downloaded data into LocalFile (after its first fragmentOffset bytes) or, without
   * one, into the buffer.
   */
  protected void finishDownload(ByteBuffer out, boolean content) {
    try {
      // With no LocalFile the data goes to the buffer. A positive offset appends to the file,
      // otherwise the file is replaced.
      if (localFile.length() == 0) {
        out.setBytes(responseBody);
      }
      else if (fragmentOffset > 0) {
        Files.write(Path.of(getLocalFilePath()), responseBody, java.nio.file.StandardOpenOption.APPEND);
      }
      else {
        Files.write(Path.of(getLocalFilePath()), responseBody);
      }
    }
    catch (Exception e) {
      throw new ServiceException(600, "Cannot write " + localFile + ": " + e.getMessage());
    }
    finally {
      // The offset is cleared even when writing fails, so the next download starts from 0.
      fragmentOffset = 0;
    }
  }

  protected String getLocalFilePath() {
    return localFile.getValue();
  }

  protected void setStreamingDownload(boolean value) {
    streamingDownload = value;
  }

  protected void finishDownload() {
    endDownload();
  }

  /**
   * The Range header value: the Range setting ("bytes=" is added when missing), or the bytes from
   * uploadOffset on.
   */
  protected void buildRangeHeader(TextBuffer out) {
    if (range.length() > 0) {
      // "0-99" becomes "bytes=0-99", and a value that already starts with "bytes=" is kept as it
      // is.
      out.setValue(range.startsWith("bytes=") ? range.getValue() : "bytes=" + range.getValue());
    }
    else {
      // With no Range set and uploadOffset 500, this gives "bytes=500-".
      out.setValue("bytes=" + uploadOffset + "-");
    }
  }

  protected boolean isSpoolingEnabled() {
    return false;
  }

  /**
   * True when the upload comes from memory rather than from a spooled temp file.
   */
  protected boolean isMemorySource(String tempPath) {
    // A null or empty path counts as memory.
    return lengthOf(tempPath) == 0;
  }

  protected void setUploadLength(long length) {
    uploadLength = length;
  }

  protected void finishUpload() {
    uploadLength = 0;
  }

  protected void checkNotBusy() {
    // Throws 602 only while uploading is set.
    if (uploading) {
      throw new ServiceException(602, "Another transfer is in progress.");
    }
  }

  protected long contentLength(ByteBuffer data) {
    return data.length();
  }

  /**
   * The length of the upload source: LocalFile when set, else the buffer.
   */
  protected long getContentLength(ByteBuffer data) {
    // LocalFile, when set, takes the place of the buffer.
    return (localFile.length() > 0 ? getFileSize(getLocalFilePath()) : data.length());
  }

  protected void beginUpload() {
    checkNotBusy();
  }

  /**
   * Sends the data (a temp file, LocalFile or the buffer) from fragmentOffset to total in parts
   * of fragmentSize, each through uploadChunk, which moves fragmentOffset on; once all are sent
   * the offset is cleared for the next upload.
   */
  protected void beginChunkedUpload(long total, ByteBuffer data, String tempPath) {
    // The source is chosen in the order temp file, LocalFile, buffer, and read whole into memory.
    byte[] bytes = (lengthOf(tempPath) > 0 ? readFile(tempPath) : localFile.length() > 0 ? readFile(getLocalFilePath()) : data.getBytes());
    // uploadChunk must move fragmentOffset past the part it sent, or this loop never ends. With
    // 700000 bytes the parts are 327680, 327680 and 44640.
    while (fragmentOffset < total) {
      // A fragmentSize of 0 or less falls back to BLOCK_SIZE.
      int n = (int)Math.min(fragmentSize > 0 ? fragmentSize : BLOCK_SIZE, total - fragmentOffset);
      uploadChunk(new ByteBuffer(bytes, (int)fragmentOffset, n), total);
      fireProgress(n, fragmentOffset);
    }
    fragmentOffset = 0;
  }

  protected void uploadChunk(ByteBuffer part, long total) {
    // Refused with 202 unless a subclass overrides it.
    throw new ServiceException(202, "Chunked uploads are not supported by this request.");
  }

  protected boolean shouldUseTempFile() {
    return isSpoolingEnabled();
  }

  /**
   * Marks the input stream so it can be read again; gives the mark, or -1 without a stream.
   */
  protected long markInputStream() {
    if (inputStream == null || !inputStream.markSupported()) {
      return -1;
    }
    // The limit of Integer.MAX_VALUE lets reset work however much is read after the mark.
    inputStream.mark(Integer.MAX_VALUE);
    return 0;
  }

  protected void resetInputStream(long mark) {
    try {
      // A mark of -1 means nothing was marked, so nothing is reset.
      if (mark > -1 && inputStream != null) {
        inputStream.reset();
      }
    }
    catch (Exception e) {
      throw new ServiceException(600, "Cannot rewind the input stream: " + e.getMessage());
    }
  }

  protected boolean getCloseInputStream() {
    return closeInputStream;
  }

  protected void setCloseInputStream(boolean value) {
    closeInputStream = value;
  }

  /**
   * Sends the data from uploadOffset to total in blocks, each through uploadBlock.
   */
  protected void uploadInBlocks(long total, ByteBuffer data, String tempPath) {
    byte[] bytes = (isMemorySource(tempPath) ? data.getBytes() : readFile(tempPath));
    // uploadBlock must move uploadOffset past the block, or this loop never ends. Blocks are
    // always BLOCK_SIZE here, and fragmentSize is not used.
    while (uploadOffset < total) {
      int n = (int)Math.min(BLOCK_SIZE, total - uploadOffset);
      uploadBlock(new ByteBuffer(bytes, (int)uploadOffset, n), total);
      fireProgress(n, uploadOffset);
    }
  }

  protected void uploadBlock(ByteBuffer block, long total) {
    throw new ServiceException(202, "Block uploads are not supported by this request.");
  }

  //*************************************************** temp files

  protected void createTempFilePath(TextBuffer out) {
    try {
      // The file is made in the system temp directory and is not deleted here.
      Path p = Files.createTempFile("jaldefen", ".tmp");
      out.setValue(p.toString());
    }
    catch (Exception e) {
      throw new ServiceException(600, "Cannot create a temp file: " + e.getMessage());
    }
  }

  /**
   * Writes the data, then what the source gives, to a file.
   */
  protected void writeTempFile(String path, boolean overwriteFile, ByteBuffer data, InputStream source) {
    try {
      Path p = Path.of(path);
      if (overwriteFile) {
        Files.deleteIfExists(p);
      }
      Files.write(p, data.getBytes());
      // The source is read whole and appended after the data.
      if (source != null) {
        Files.write(p, source.readAllBytes(), java.nio.file.StandardOpenOption.APPEND);
      }
    }
    catch (Exception e) {
      throw new ServiceException(600, "Cannot write " + path + ": " + e.getMessage());
    }
  }

  private byte[] readFile(String path) {
    try {
      return Files.readAllBytes(Path.of(path));
    }
    catch (Exception e) {
      throw new ServiceException(600, "Cannot read " + path + ": " + e.getMessage());
    }
  }

  protected long fileLength(String path) {
    // File.length gives 0 for a missing file instead of throwing.
    return Path.of(path).toFile().length();
  }

  protected long getFileSize(String path) {
    return fileLength(path);
  }

  /**
   * A temp file sent as the body of the next request that has none.
   */
  protected void trackTempFile(String path) {
    trackedTempFile = path;
  }

  protected void deleteFile(String path) {
    // A failed delete is ignored, so a missing file passes silently.
    Path.of(path).toFile().delete();
  }

  //*************************************************** JSON

  protected void resetJsonReader() {
    jsonReader = new JsonReader();
  }

  protected void beginJsonBody() {
    jsonWriter = new JsonWriter();
  }

  protected void beginJson() {
    beginJsonBody();
  }

  protected void beginErrorParse() {
    resetJsonReader();
  }

  protected void writeString(String name, String value) {
    jsonWriter.writeProperty(name, value, 2);
  }

  protected void writeLong(String name, long value) {
    jsonWriter.writeProperty(name, String.valueOf(value), 0);
  }

  protected void writeOptionalString(String name, String value, int type) {
    writeOptionalProperty(name, value, type);
  }

  protected void writeStringArray(String name, StringList values, int type) {
    jsonWriter.writeName(name);
    jsonWriter.beginArray();
    for (String value : values) {
      jsonWriter.writeValue(value, type);
    }
    jsonWriter.endArray();
  }

  protected void writeOptionalProperty(String name, String value, int type) {
    if (lengthOf(value) > 0) {
      jsonWriter.writeProperty(name, value, type);
    }
  }

  /**
   * Selects a path if the response has it (even as null).
   */
  protected boolean hasJsonPath(String path) {
    // select runs only for a path that exists.
    if (!jsonReader.exists(path)) {
      return false;
    }
    jsonReader.select(path);
    return true;
  }

  /**
   * Selects prefix + path if the response has a value there other than null.
   */
  protected boolean hasJsonValue(String prefix, String path) {
    // A JSON null counts as absent. Prefix and path are joined as they stand, with no separator
    // added.
    return hasJsonPath(prefix + path) && !jsonReader.getSelected().isNull();
  }

  protected boolean trySelectPath(String path) {
    return hasJsonPath(path);
  }

  protected boolean trySelectSubPath(String prefix, String path) {
    return hasJsonPath(prefix + path);
  }

  protected boolean pathExists(String path) {
    return jsonReader.exists(path);
  }

  protected void selectPath(String path) {
    selectJsonPath(path);
  }

  protected void selectSubPath(String prefix, String path) {
    selectJsonPath(prefix + path);
  }

  protected String getString() {
    return jsonValue();
  }

  protected int getInt() {
    return jsonInt();
  }

  protected long getLong() {
    return jsonLong();
  }

  protected boolean getBoolean() {
    return jsonReader.getSelected().asBoolean();
  }

  protected boolean isNull() {
    return jsonReader.getSelected().isNull();
  }

  protected int getArrayLength() {
    return jsonChildCount();
  }

  /**
   * The items of the selected array, as text.
   */
  protected void readStringArray(StringList out) {
    out.clear();
    // Value items become their text and containers their JSON, so [1,"a",{"b":2}] gives 1, a and
    // {"b":2}.
    for (com.fasterxml.jackson.databind.JsonNode item : jsonReader.getSelected()) {
      out.add(item.isValueNode() ? item.asText() : item.toString());
    }
  }

  /**
   * The JSON text at a path, as it stands in the response.
   */
  protected boolean readRawValue(String path, TextBuffer out) {
    if (!hasJsonPath(path)) {
      return false;
    }
    out.setValue(jsonReader.getSelected().toString());
    return true;
  }

  protected void selectJsonPath(String path) {
    if (!hasJsonPath(path)) {
      // A missing path is raised as 600 and names the path.
      throw new ServiceException(600, "The response has no " + path + ".");
    }
  }

  /**
   * Selects item i (from 1) of the array at path, then the sub path in it.
   */
  protected void selectJsonArrayItem(String path, int i, String subPath) {
    // Path "/items", i 1 and sub path "/name" give "/items/[1]/name".
    selectJsonPath(path + "/[" + i + "]" + subPath);
  }

  protected String jsonValue() {
    return jsonReader.getText();
  }

  protected int jsonInt() {
    // Values outside the int range wrap.
    return (int)jsonLong();
  }

  protected long jsonLong() {
    // Text that does not parse as a number gives 0.
    return jsonReader.getSelected().asLong();
  }

  protected int jsonChildCount() {
    // A scalar or null value counts as having no children.
    return jsonReader.getSelected().isContainerNode() ? jsonReader.getSelected().size() : 0;
  }

  protected boolean readJsonValue(String path, TextBuffer out) {
    // A missing path or a JSON null gives false and leaves out untouched.
    if (!hasJsonValue(path, "")) {
      return false;
    }
    out.setValue(jsonValue());
    return true;
  }

  //*************************************************** strings

  protected static int lengthOf(String s) {
    return s == null ? 0 : s.length();
  }

  protected static int compareText(String a, String b) {
    // A null compares as "".
    return (a == null ? "" : a).compareToIgnoreCase(b == null ? "" : b);
  }

  /**
   * Compares the first count characters of two texts, ignoring case.
   */
  protected static int comparePrefix(String a, String b, int count) {
    return compareText(prefix(a, count), prefix(b, count));
  }

  private static String prefix(String s, int count) {
    String x = (s == null ? "" : s);
    // A count longer than the text takes the whole text, so prefix("abcdef", 3) is "abc". A
    // negative count throws.
    return x.substring(0, Math.min(count, x.length()));
  }

  protected static int compare(String a, String b) {
    return (a == null ? "" : a).compareTo(b == null ? "" : b);
  }

  protected static int compareIgnoreCase(String a, String b) {
    return compareText(a, b);
  }

  /**
   * Compares the first count characters of two texts.
   */
  protected static int compareN(String a, String b, int count) {
    return compare(prefix(a, count), prefix(b, count));
  }

  protected static void requireNonEmpty(String value, String message) {
    requireValue(value, message);
  }

  protected static void requireValue(String value, String message) {
    if (lengthOf(value) == 0) {
      throw new ServiceException(604, message);
    }
  }

  /**
   * Refuses an empty argument; with trim, one of only spaces too.
   */
  protected static void requireArgument(String value, String message, boolean trim) {
    // "   " passes without trim and is refused with it.
    if (lengthOf(trim && value != null ? value.trim() : value) == 0) {
      throw new ServiceException(604, message);
    }
  }

  protected static void split(String text, String separator, StringList out) {
    out.clear();
    // The separator is taken literally, not as a regex. Empty parts are dropped, so "a,,b" gives a
    // and b.
    for (String part : (text == null ? "" : text).split(java.util.regex.Pattern.quote(separator))) {
      if (part.length() > 0) {
        out.add(part);
      }
    }
  }

  protected static void join(StringList list, String separator, TextBuffer out) {
    out.setValue(String.join(separator, list));
  }
}
