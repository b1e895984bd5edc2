/*
 * Drives the Box 2.0 REST API for files and folders: creating, listing, searching, fetching,
 * updating, deleting, downloading and uploading items whose ids carry an "f:" (file) or "d:"
 * (folder) prefix. Public methods build JSON with the inherited jsonWriter, send it with
 * sendRequest, and read replies through path selectors into BoxResource objects kept in resources.
 * refreshResource and deleteResource look items up there before asking the server. The sendBytes
 * override merges custom and URL query parameters into the final URL, then resets per-request
 * state. Uploads use either one multipart post or a chunked upload session, and downloads can
 * resume from a byte offset with a Range header.
 */
package JaldeFen;

import java.util.Vector;

/**
 * Request object that adds Box-specific properties, id handling, paging and upload/download flows
 * on top of GraphRequest. It also implements ResourceListener so progress and item notifications
 * can be forwarded to the parent that created it.
 */
public class BoxResourceRequest
extends  GraphRequest
implements ResourceListener
{
  /**
   * Only read, for the AccountMaxFileSize property; cleared on every initialize.
   */
  private AccountInfo accountInfo = new AccountInfo();

  /**
   * setCreateLinkAccess rejects values outside 0-2 with code 202. parseAccessLevel maps the
   * server's effective_access strings back onto the same numbers.
   */
  private int             createLinkAccess;     // 0=open (default), 1=company, 2=collaborators
  private boolean         createLinkAllowDownloads;
  private TextBuffer      createLinkExpiration = new TextBuffer();
  private TextBuffer      createLinkPassword = new TextBuffer();
  /**
   * Cleared on initialize and not otherwise touched here.
   */
  private Vector          responseItems = new Vector();
  /**
   * Each entry is a QueryParam. appendQueryParams copies these into the request's query only while
   * contentSent is false, so requests that send a body do not get them.
   */
  private Vector          customParams = new Vector(); // List of field=value name pairs
  /**
   * Replaced, or extended when paging with appendResults, by each queryResources call.
   * findResource searches it by Id.
   */
  private Vector          resources = new Vector();   // List of BoxResource instances
  private TextBuffer      defaultAccountFields = new TextBuffer();
  private TextBuffer      defaultResourceFields = new TextBuffer();
  private int             downloadKind;                   // downloadKind: 0=file (default), 1=thumbnail
  private boolean         hashSimpleUploads;    // true if Content-MD5 header should be included on simple uploads
  /**
   * -1 means no "limit" parameter is sent; queryResources adds one only when the value is above 0.
   */
  private int             maxResults;           // max files or folders to return (1-1000)
  private int             maxSearchResults;     // max results to return from a search (1-200)
  private TextBuffer      metadataUpdateOrder = new TextBuffer();
  private ByteBuffer      contentStream = new ByteBuffer(); // stream for in-memory uploads/downloads
  /**
   * Holds the folder listing's next_marker string for type-0 queries and a numeric offset from
   * addPagingInfo for trash queries. Empty means there is no further page.
   */
  private TextBuffer      paginationMarker = new TextBuffer();      // identifies next page of file/item/folder list
  /**
   * Status endpoint of the current upload session, set by parseUploadSession. The parts list adds
   * "/parts", the commit adds "/commit", and uploadChunk sends each fragment to the URL itself.
   */
  private TextBuffer      resumeUrl = new TextBuffer();
  /**
   * Set from the Retry-After response header after a thumbnail download. A non-empty value means
   * the thumbnail was not ready.
   */
  private TextBuffer      retryAfter = new TextBuffer(); 
  private TextBuffer      searchOffset = new TextBuffer();          // offset of next search result page
  private int             thumbnailFormat;      // 0=jpg (default), 1=png
  private int             thumbnailSize;        // 0=32x32 (default), 1=64x64, 2=94x94, 3=128x128, 4=160x160, 5=256x256, 6=320x320
  private TextBuffer      clientCreatedTime = new TextBuffer();
  private TextBuffer      clientModifiedTime = new TextBuffer();
  private TextBuffer      uploadExpDate = new TextBuffer();
  private TextBuffer      versionId = new TextBuffer();
  private TextBuffer      versionsOffset = new TextBuffer();        // offset of the versions page to retrieve
  private ResourceListener delegate = null;
  
  /**
   * Reconfigured from scratch on every computeDigest call, so no setting carries over between
   * digests.
   */
  private DigestCalculator digestCalculator;
  /**
   * Reset before each multipart body is assembled in uploadMultipart.
   */
  private MultipartBuilder multipartWriter;
  /**
   * When true, sendBytes sends the request with an empty content type and puts the saved one back
   * afterwards; resetRequestState clears it.
   */
  private boolean         bodyPending;
  /**
   * When true, appendQueryParams leaves customParams out of the URL. Body-sending paths set it
   * just before their request; resetRequestState clears it.
   */
  private boolean         contentSent;
  /**
   * Type of the last queryResources call, or -1 before any call. A marker or offset is reused, and
   * results are appended, only when the next call has the same type.
   */
  private int             lastRequestType;
  /**
   * While true, resetRequestState does nothing. fetchResource uses this so the query parameters it
   * added survive a failed first request and are sent again on the trash retry.
   */
  private boolean         suppressReset;
  /**
   * When set, uploadMultipart writes the whole multipart body to this path, sends it from the
   * file, and deletes the file afterwards.
   */
  private TextBuffer      tempFilePath = new TextBuffer();
  
  //*************************************************
  public BoxResourceRequest(Object parent, Object state)
  {
    // The parent becomes the notification delegate only if it implements ResourceListener;
    // otherwise the forwarding methods at the end do nothing.
    super(parent, state);

    if( parent instanceof ResourceListener )
      delegate = (ResourceListener)parent;

    digestCalculator = new DigestCalculator(parent, state);
    multipartWriter = new MultipartBuilder(parent, state);
    // Runs after both helpers exist, because initialize resets them.
    initialize();
  } // constructor


  //*************************************************
  private void initialize()
  {
    createLinkAccess = 0;
    createLinkAllowDownloads = true;
    downloadKind = 0;
    fragmentSize = -1;
    hashSimpleUploads = false;
    bodyPending = false;
    contentSent = false;
    lastRequestType = -1;
    maxResults = -1;
    maxSearchResults = -1;
    suppressReset = false;
    thumbnailFormat = 0;
    thumbnailSize = 0;

    // JSON is the default body type. Paths that send other bodies save and restore the content
    // type around their request.
    setContentType("application/json");
    setTransferMode(1);
    accountInfo.clear();
    createLinkExpiration.clear();
    createLinkPassword.clear();
    // Field lists sent as the "fields" query parameter, so responses include every attribute
    // parseResource reads.
    defaultAccountFields.setText("address,created_at,enterprise,id,login,max_upload_size,modified_at,my_tags,name,phone,role,space_amount,space_used,status,type");
    defaultResourceFields.setText("content_created_at,content_modified_at,created_at,created_by,description,etag,expires_at,file_version,id,item_status,modified_at,modified_by,name,owned_by,parent,purged_at,sha1,shared_link,size,sync_state,tags,trashed_at,type");
    digestCalculator.reset();
    responseItems.clear();
    metadataUpdateOrder.clear();
    multipartWriter.reset();
    customParams.clear();
    resources.clear();

    contentStream.clear();  
    paginationMarker.clear();
    resumeUrl.clear();
    retryAfter.clear();
    searchOffset.clear();
    tempFilePath.clear();

    clientCreatedTime.clear();
    clientModifiedTime.clear();
    uploadExpDate.clear();
    versionId.clear();
    versionsOffset.clear();
  } // initialize

  
  //************************************************* Box-specific properties
  public int getCreateLinkAccess()
  {
    return createLinkAccess;
  }
  /**
   * Throws ServiceException 202 for anything outside 0-2, leaving the stored value unchanged.
   */
  public void setCreateLinkAccess(int access)
  {
    if(access < 0 || access > 2) 
      throw new ServiceException(202,"CreateLinkAccess must be set to 0, 1, or 2.");

    createLinkAccess = access;
  }
  
  public int getMaxResults()
  {
    return maxResults;
  }
  public void setMaxResults(int maxResults)
  {
    // Evaluated as (value != -1 && value < 1) || value > 1000. For example, 0 and -5 throw, -1
    // passes (meaning no limit), 1000 passes and 1001 throws.
    if(maxResults != -1 && maxResults < 1 || maxResults > 1000) 
      throw new ServiceException(202,"Valid values for MaxResults are -1 or 1-1000 (inclusive).");

    this.maxResults = maxResults;
  }

  public int getMaxSearchResults()
  {
    return maxSearchResults;
  }
  public void setMaxSearchResults(int maxSearchResults)
  {
    // Same test as setMaxResults with an upper bound of 200: -1 and 1-200 pass, 0 and 201 throw.
    if(maxSearchResults != -1 && maxSearchResults < 1 || maxSearchResults > 200) 
      throw new ServiceException(202,"Valid values for MaxSearchResults are -1 or 1-200 (inclusive).");

    this.maxSearchResults = maxSearchResults;
  }
  
  public String getPaginationMarker()
  {
    return paginationMarker.getText();
  }
  public void setPaginationMarker(String paginationMarker)
  {
    this.paginationMarker.setText(paginationMarker);
  }

  /**
   * Returns the live list, so changes made by the caller affect later findResource lookups.
   */
  public Vector getResources()
  {
    return resources;
  }
     
  public int getThumbnailFormat()
  {
    return thumbnailFormat;
  }
  /**
   * Only 0 and 1 are accepted; appendThumbnailFormat turns them into the URL extension.
   */
  public void setThumbnailFormat(int thumbnailFormat)
  {
    if (thumbnailFormat < 0 || thumbnailFormat > 1)
      throw new ServiceException(202,"ThumbnailFormat must be set to 0 or 1");

    this.thumbnailFormat = thumbnailFormat;
  }

  public int getThumbnailSize()
  {
    return thumbnailSize;
  }
  /**
   * Accepts 0-6; appendThumbnailSize turns the code into the pixel value sent as min_height and
   * min_width.
   */
  public void setThumbnailSize(int thumbnailSize)
  {
    if(thumbnailSize < 0 || thumbnailSize > 6) 
      throw new ServiceException(202,"ThumbnailSize must be set to a value in the range 0-6 (inclusive).");

    this.thumbnailSize = thumbnailSize;
  }
  

  //************************************************* Request I/F
  @Override
  public void reset()
  {
    // The base state is reset first, then this class's fields and helpers return to their
    // defaults.
    super.reset();
    initialize();
  } // reset

  
  //*************************************************
  @Override
  protected String readProperty(JsonSelector prop)
  throws ServiceException
  {
    String retval = "";
    int    n;

    if( prop.is("AccountMaxFileSize") && prop.isGet() )
      retval = ""+accountInfo.getMaxFileSize();
    else if( prop.is("ClientCreatedTime") )
    {
      if( prop.isGet() )
        retval = clientCreatedTime.getText();
      else
        clientCreatedTime.setText(prop.stringValue());
    }
    else if( prop.is("ClientModifiedTime") )
    {
      if( prop.isGet() )
        retval = clientModifiedTime.getText();
      else
        clientModifiedTime.setText(prop.stringValue());
    }
    else if( prop.is("CreateLinkAccess") )
    {
      if( prop.isGet() )
        retval = ""+getCreateLinkAccess();
      else
        setCreateLinkAccess(prop.intValue());
    }
    else if( prop.is("CreateLinkAllowDownloads") )
    {
      // Boolean properties are reported as "True" or "False".
      if( prop.isGet() )
        retval = (createLinkAllowDownloads ? "True" : "False");
      else
        createLinkAllowDownloads = prop.boolValue();
    }
    else if( prop.is("CreateLinkExpiration") )
    {
      if( prop.isGet() )
        retval = createLinkExpiration.getText();
      else
        createLinkExpiration.setText(prop.stringValue());
    }
    else if( prop.is("CreateLinkPassword") )
    {
      if( prop.isGet() )
        retval = createLinkPassword.getText();
      else
        createLinkPassword.setText(prop.stringValue());
    }
    else if( prop.is("DefaultAccountFields") )
    {
      if( prop.isGet() )
        retval = defaultAccountFields.getText();
      else
        defaultAccountFields.setText(prop.stringValue());
    }
    else if( prop.is("DefaultResourceFields") )
    {
      if( prop.isGet() )
        retval = defaultResourceFields.getText();
      else
        defaultResourceFields.setText(prop.stringValue());
    }
    else if( prop.is("DownloadType") )
    {
      // Stored as given with no range check. downloadFile compares it with 0 to pick file content
      // and with 1 to check Retry-After.
      if( prop.isGet() )
        retval = ""+downloadKind;
      else
        downloadKind = prop.intValue();
    }
    else if( prop.is("HashSimpleUploads") )
    {
      if( prop.isGet() )
        retval = (hashSimpleUploads ? "True" : "False");
      else
        hashSimpleUploads = prop.boolValue();
    }
    else if( prop.is("MaxResults") )
    {
      if( prop.isGet() )
        retval = ""+getMaxResults();
      else
        setMaxResults(prop.intValue());
    }
    else if( prop.is("MaxSearchResults") )
    {
      if( prop.isGet() )
        retval = ""+getMaxSearchResults();
      else
        setMaxSearchResults(prop.intValue());
    }
    else if( prop.is("MetadataUpdateOrder") )
    {
      if( prop.isGet() )
        retval = metadataUpdateOrder.getText();
      else
        metadataUpdateOrder.setText(prop.stringValue());
    }
    else if( prop.is("ResourceClientCreatedTime") && prop.isGet() )
    {
      // Indexed properties take their position from the selector. Any index outside
      // 0..resources.size()-1 throws code 605.
      n = prop.index();

      if( n >= 0 && n < resources.size() )
        retval = ((BoxResource)resources.get(n)).getContentCreatedAt();
      else
        throw new ServiceException(605,"Invalid index.");
    }
    else if( prop.is("ResourceClientModifiedTime") && prop.isGet() )
    {
      n = prop.index();

      if( n >= 0 && n < resources.size() )
        retval = ((BoxResource)resources.get(n)).getContentModifiedAt();
      else
        throw new ServiceException(605,"Invalid index.");
    }
    else if( prop.is("ResourceExpirationTime") && prop.isGet() )
    {
      n = prop.index();

      if( n >= 0 && n < resources.size() )
        retval = ((BoxResource)resources.get(n)).getExpiresAt();
      else
        throw new ServiceException(605,"Invalid index.");
    }
    else if( prop.is("ResourcePurgeTime") && prop.isGet() )
    {
      n = prop.index();

      if( n >= 0 && n < resources.size() )
        retval = ((BoxResource)resources.get(n)).getPurgedAt();
      else
        throw new ServiceException(605,"Invalid index.");
    }
    else if( prop.is("ResourceSharedLinkCanDownload") && prop.isGet() )
    {
      n = prop.index();

      if( n >= 0 && n < resources.size() )
        retval = (((BoxResource)resources.get(n)).getSharedLinkCanDownload() ? "True" : "False");
      else
        throw new ServiceException(605,"Invalid index.");
    }
    else if( prop.is("ResourceSharedLinkDownloadURL") && prop.isGet() )
    {
      n = prop.index();

      if( n >= 0 && n < resources.size() )
        retval = ((BoxResource)resources.get(n)).getSharedLinkDownloadUrl();
      else
        throw new ServiceException(605,"Invalid index.");
    }
    else if( prop.is("ResourceSharedLinkExpiration") && prop.isGet() )
    {
      n = prop.index();

      if( n >= 0 && n < resources.size() )
        retval = ((BoxResource)resources.get(n)).getSharedLinkUnsharedAt();
      else
        throw new ServiceException(605,"Invalid index.");
    }
    else if( prop.is("RetryAfter") )
    {
      if( prop.isGet() )
        retval = retryAfter.getText();
      else
        retryAfter.setText(prop.stringValue());
    }
    else if( prop.is("ThumbnailFormat") )
    {
      if( prop.isGet() )
        retval = ""+getThumbnailFormat();
      else
        setThumbnailFormat(prop.intValue());
    }
    else if( prop.is("ThumbnailSize") )
    {
      if( prop.isGet() )
        retval = ""+getThumbnailSize();
      else
        setThumbnailSize(prop.intValue());
    }
    else if( prop.is("UploadExpDate") && prop.isGet() )
      retval = uploadExpDate.getText();
    else if( prop.is("UploadFragmentSize") || prop.is("FragmentSize") )
    {
      if( prop.isGet() )
        retval = ""+fragmentSize;
    }
    else if( prop.is("UploadTempFile") )
    {
      if( prop.isGet() )
        retval = tempFilePath.getText();
      else
        tempFilePath.setText(prop.stringValue());
    }
    else if( prop.is("VersionId") )
    {
      if( prop.isGet() )
        retval = versionId.getText();
      else
        versionId.setText(prop.stringValue());
    }
    else
    {
      // Any name not matched above is left to the base class.
      retval = super.readProperty(prop);
    }

    return retval;
  } // readProperty

  
  //************************************************* Box-specific methods
  //*************************************************
  public String createFolder(String name, String parent)
  {
    requireNonEmpty(name,"FolderName must be specified when calling this method.");

    validateParam("ParentId",parent,false,true,true);

    beginJson();
    jsonWriter.beginObject();
      writeString("name",name);
      jsonWriter.writeName("parent");
      jsonWriter.beginObject();
        // Example: parent "d:123" is sent as "123"; an empty parent becomes "d:0" and is sent as
        // "0".
        writeString("id",normalizeId(lengthOf(parent) > 0 ? parent : "d:0"));
      jsonWriter.endObject();
    jsonWriter.endObject();

    sendRequest("https://api.box.com/2.0/folders",2,jsonWriter.getJson());
    return parseCreatedId(false);
  } // createFolder


  //*************************************************
  public void deleteResource(String id)
  {
    validateParam("ResourceId",id,true,true,false);

    final String X_FORMAT_IF_MATCH = "If-Match: %s\r\n";

    BoxResource resource     = new BoxResource();
    TextBuffer  url          = new TextBuffer();
    TextBuffer  headers      = new TextBuffer();
    TextBuffer  savedHeaders = new TextBuffer();

    // Uses the cached copy from resources if there is one; otherwise this sends its own fetch
    // before the delete request.
    loadResource(id,resource);

    buildResourceUrl("",id,url);
    // Extra headers are saved so the If-Match line replaces them only for this request. The
    // finally block puts them back even when the request throws.
    savedHeaders.setText(getExtraHeaders());

    try
    {
      if( resource.isTrashed() )
        url.append("/trash");

      if( lengthOf(resource.getEtag()) > 0 )
        headers.format(X_FORMAT_IF_MATCH,resource.getEtag());

      // Without recursive=true the folders endpoint is asked to delete only the folder itself.
      if( isFolderId(id) )
        addQueryParam("recursive","true");

      setExtraHeaders(headers.getText());
      sendRequest(url.getText(),6,"");
    }     
    finally
    {
      setExtraHeaders(savedHeaders.getText());
      resetRequestState();
    } // finally
  } // deleteResource


  //*************************************************
  public void downloadFile(String id)
  {
    if( lengthOf(id) == 0 )
      throw new ServiceException(604,"FileId must be specified when calling this method.");

    if( !isFileId(id) )
      throw new ServiceException(607,"The specified resource is a folder and cannot be downloaded.");

    long         fileSize  = -1;
    TextBuffer   suffix    = new TextBuffer();
    TextBuffer   url       = new TextBuffer();
    TextBuffer   value     = new TextBuffer();
    boolean      isContent;

    if( downloadKind == 0 )
    {
      isContent = true;
      // A separate size request runs first so beginDownload gets the expected length. It yields -1
      // if that request fails.
      fileSize  = fetchFileSize(id,versionId.getText());
      suffix.setText("/content");
      // Adds the version parameter only when VersionId is set, so the current version is
      // downloaded by default.
      addOptionalQueryParam("version",versionId.getText());
    } // if
    else
    {
      isContent = false;
      appendThumbnailFormat(thumbnailFormat,value);
      // Example: thumbnailFormat 1 gives the suffix "/thumbnail.png"; 0 gives "/thumbnail.jpg".
      suffix.format("/thumbnail.%s",value.getText());

      // The same pixel value is used for both bounds. For example, thumbnailSize 3 sends
      // min_height=128 and min_width=128.
      appendThumbnailSize(thumbnailSize,value);
      addQueryParam("min_height",value.getText());
      addQueryParam("min_width",value.getText());

      // Clear any retry-after value left from a previous attempt
      retryAfter.clear();
    } // else

    buildResourceUrl(suffix.getText(),id,url);
    // Id and suffix combine into, for example, ".../files/42/content" for "f:42".
    sendFileContent(url.getText(),isContent,fileSize);

    if( downloadKind == 1 )
    {
      // A Retry-After header on a thumbnail reply means the image is still being generated. The
      // value stays readable through the RetryAfter property after the 700 exception.
      retryAfter.setText(getResponseHeader("Retry-After"));

      if( retryAfter.length() > 0 )
        throw new ServiceException(700,"The thumbnail is not ready yet; retry the request later.");
    } // if
  } // downloadFile


  //*************************************************
  public void listFolderItems(String folderId)
  {
    if( compareIgnoreCase("trash",folderId) == 0 )
      queryResources(2,"d:trash");
    else
    {
      validateParam("ResourceId",folderId,false,true,true);
      queryResources(0,lengthOf(folderId) > 0 ? folderId : "d:0");
    } // else
  } // listFolderItems


  //*************************************************
  public void refreshResource(String id)
  { 
    validateParam("ResourceId",id,true,true,true);

    BoxResource resource = findResource(lengthOf(id) > 0 ? id : "d:0");
    
    if( resource != null )
    {
      // Full update, not rename-only: name, description, tags and, for folders, sync state are all
      // written.
      updateResource(resource,false);

      if( resource.getType() == 0 )
      {
        // Content uploaded for a file
        BoxResource temp = new BoxResource();
        // The update reply is parsed into a fresh object so the content upload uses the server's
        // current id and etag for its If-Match header.
        parseResource("/json",temp);
        // allowEmptyContentAsUpdate true makes upload skip the transfer when there is no content,
        // so a metadata-only refresh sends no upload request.
        upload(temp,true);
      }// if
    } // if
    else
    {
      TextBuffer buf = new TextBuffer();
      buf.setText("Could not find an item in the Resource");
      buf.append("s collection property");
      buf.append(" with the specified resource Id.");
      throw new ServiceException(604,buf.getText());
    } // else
  } // refreshResource


  //*************************************************
  public String createFile(String name, String parent)
  {
    requireNonEmpty(name,"FileName must be specified when calling this method.");
    validateParam("ParentId",parent,false,true,true);

    BoxResource resource = new BoxResource();

    resource.setName(name);
    resource.setParentId(lengthOf(parent) > 0 ? parent : "d:0");
    // allowEmptyContentAsUpdate false means the upload runs even with zero-length content,
    // creating an empty file.
    upload(resource,false);

    // The upload reply may carry the id at the top level or in the first element of "entries";
    // parseCreatedId tries both.
    return parseCreatedId(true);
  } // createFile
  

  //************************************************ Internal methods
  //*************************************************
  private void buildResourceUrl(String suffix, String id, TextBuffer url)
  {
    if( isFileId(id) )
      url.setText("https://api.box.com/2.0/files");
    else if( isFolderId(id) )
      url.setText("https://api.box.com/2.0/folders");
    else
      throw new ServiceException(604,"Invalid resource Id; missing resource type prefix (\"f:\" or \"d:\").");

    url.appendChar('/');
    url.append(normalizeId(id));
    url.append(suffix);
  } // buildResourceUrl

  
  //*************************************************
  private void addPagingInfo(TextBuffer nextPos)
  {
    nextPos.clear();

    // Determine whether there is another page of results available
    int next;

    if( pathExists("/json/total_count") &&
        pathExists("/json/limit") &&
        trySelectPath("/json/offset") )
    {
      next = getInt();
      selectPath("/json/limit");
      next += getInt();
      selectPath("/json/total_count");

      if( next > 0 && next < getInt() )
        nextPos.appendInt(next);
    } // if
  } // addPagingInfo


  //*************************************************
  private void validateParam(String paramName, String resourceId, boolean allowFileId, boolean allowFolderId, boolean allowEmpty)
  {
    if((allowEmpty && lengthOf(resourceId) == 0) ||
       (allowFileId && isFileId(resourceId)) ||
       (allowFolderId && isFolderId(resourceId)))
      return;

    // If we get here, we had a invalid Id, so raise an exception.
    TextBuffer buf = new TextBuffer();
    buf.format("Invalid value \"%s\" provided for the '%s' parameter.",resourceId,paramName);
    throw new ServiceException(604,buf.getText());
  } // validateParam


  //*************************************************
  private void sendFileContent(String url, boolean isContent, long fileSize)
  {
    TextBuffer headers      = new TextBuffer();
    TextBuffer savedHeaders = new TextBuffer();

    savedHeaders.setText(getExtraHeaders());

    try
    {
      prepareDownload(isContent);

      // A positive fragmentOffset resumes a partial download. For example, offset 1048576 adds
      // "Range: bytes=1048576-", asking for everything from that byte on.
      if( fragmentOffset > 0 )
      {
        headers.setText(getExtraHeaders());

        // The existing header block must end with CRLF before another line is added, or the two
        // headers would run together.
        if( headers.length() > 0 && !headers.endsWith("\r\n") )
          headers.append("\r\n");

        headers.append("Range: bytes=");
        headers.appendLong(fragmentOffset);
        headers.append("-\r\n");

        setExtraHeaders(headers.getText());
      } // if

      // Set so sendBytes sends the request without this object's JSON content type.
      bodyPending = true;
      beginDownload(isContent,fileSize);
      sendStreamingRequest(url,1,"",false);
    } // try
    finally
    {
      setExtraHeaders(savedHeaders.getText());
      endDownload();
    } // finally

    finishDownload(contentStream,isContent);
  } // sendFileContent


  //*************************************************
  private BoxResource findResource(String id)
  {
    if( lengthOf(id) == 0 )
      return null;

    BoxResource ret = null;

    for(int ndx=0; ndx < resources.size(); ndx++)
    {
      BoxResource r = (BoxResource)resources.get(ndx);

      if( compare(id,r.getId()) == 0 )
      {
        ret = r;
        break;
      } // if
    } // for

    return ret;
  } // findResource


  //*************************************************
  private void loadResource(String id, BoxResource resource)
  {
    BoxResource temp = findResource(id);

    if( temp != null )
      resource.copyFrom(temp);
    else
      fetchResource(id,resource);
  } // loadResource
  

  //*************************************************
  private int parseAccessLevel(String s)
  {
    int retval;

    if( compare(s,"collaborators") == 0 )
      retval = 2;
    else if( compare(s,"company") == 0 )
      retval = 1;
    else       
      retval = 0;

    return retval;    
  } // parseAccessLevel


  //*************************************************
  protected void fetchResource(String id, BoxResource resource)
  {
    TextBuffer url       = new TextBuffer();

    buildResourceUrl("",id,url);

    // A caller-supplied "fields" parameter is kept; the default list is added only when none is
    // present.
    if(! containsParam(queryParams,"fields") )
      addQueryParam("fields",defaultResourceFields.getText());

    try
    {
      // Keeps the query parameters in place after the first request so the trash retry sends them
      // again. The finally block clears the flag and then does the postponed reset.
      suppressReset = true;
      sendRequest(url.getText(),1,"");
    }
    catch(ServiceException err)
    {
      if( err.getCode() == 702 )
      {
        // Check in the trash bucket
        url.append("/trash");
        sendRequest(url.getText(),1,"");
      } // if
      else
        throw err;
    } // catch
    finally
    {
      suppressReset = false;
      resetRequestState();
    } // finally

    // Parsing happens after the finally block, so it reads the reply of whichever request
    // succeeded.
    parseResource("/json",resource);
  } // fetchResource
  

  //*************************************************
  private int parseSyncState(String s)
  {
    int retval;

    if( compare(s,"partially_synced") == 0 )
      retval = 3;
    else if( compare(s,"not_synced") == 0 )
      retval = 2;
    else if( compare(s,"synced") == 0 )
      retval = 1;
    else
      retval = 0;

    return retval;    
  } // parseSyncState


  //*************************************************
  private void appendSyncState(int syncState, TextBuffer str)
  {
    switch( syncState )
    {
      case 0:
      default:
        str.clear();
        break;

      case 2:
        str.setText("not_synced");
        break;

      case 1:
        str.setText("synced");
        break;
    } // switch
  } // appendSyncState


  //*************************************************
  private void appendThumbnailFormat(int format, TextBuffer value)
  {
    if( format == 1 )
      value.setText("png");
    else
      value.setText("jpg");
  } // appendThumbnailFormat


  //*************************************************
  private void appendThumbnailSize(int size, TextBuffer value)
  {
    switch( size )
    {
      case 0:
      default:
        value.setText("32");
        break;

      case 1:
        value.setText("64");
        break;

      case 2:
        value.setText("94");
        break;

      case 3:
        value.setText("128");
        break;

      case 4:
        value.setText("160");
        break;

      case 5:
        value.setText("256");
        break;

      case 6:
        value.setText("320");
        break;
    } // switch
  } // appendThumbnailSize


  //*************************************************
  private void computeDigest(ByteBuffer data, String path, boolean closeStream, boolean chunked, TextBuffer digest)
  {
    final String X_CLOSE_STREAM = "CloseInputStreamAfterProcessing=True";
    final String X_KEEP_STREAM  = "CloseInputStreamAfterProcessing=False";

    digestCalculator.reset();
    digestCalculator.setAlgorithm(hashAlgorithm);
    digestCalculator.setMode(0);
    digestCalculator.setEncodeOutput(!chunked);
    // Tells the calculator whether to close the input stream after hashing. Uploads that still
    // need the stream pass false.
    digestCalculator.configure((closeStream ? X_CLOSE_STREAM : X_KEEP_STREAM));

    long mark = -1;

    if( data.length() > 0 )
      digestCalculator.setInputBytes(data.getBytes());
    else if( lengthOf(path) > 0 )
      digestCalculator.setInputFile(path);
    else if( inputStream != null )
    {
      // The stream position is recorded before hashing reads it, so it can be rewound afterwards.
      mark = markInputStream();
      digestCalculator.setInputStream(inputStream);
    } // else if
    else if( localFile.size() > 0 )
      digestCalculator.setInputFile(getLocalFilePath());
    else
      digestCalculator.setInputBytes(contentStream.getBytes());

    digestCalculator.compute();

    // Rewinds an open stream to the mark so the same bytes can still be sent after hashing.
    if(!closeStream )
      resetInputStream(mark);

    if( chunked )
      digest.setText(Codec.encodeBase64(Codec.decodeHex(digestCalculator.getDigest(),false)));
    else
    {
      digest.setText(digestCalculator.getDigest());
      digest.encode();
    } // else
  } // computeDigest


  //*************************************************
  private boolean isFolderId(String id)
  {
    return lengthOf(id) > 2 && compareN("d:",id,2) == 0;
  } // isFolderId


  //*************************************************
  private boolean isFileId(String id)
  {
    return lengthOf(id) > 2 && compareN("f:",id,2) == 0;
  } // isFileId


  //*************************************************
  private void queryResources(int requestType, String id)
  {
    TextBuffer url            = new TextBuffer();
    int        queryParamNdx;
    boolean    isPaging       = false;

    switch( requestType )
    {
      case 0: // Folder
      case 2: // Trash bucket
        buildResourceUrl("/items",id,url); // Folder items
        if( maxResults > 0 )
          addIntQueryParam("limit",maxResults);

        if( requestType == 0 )
          addQueryParam("usemarker","true");

        // A stored marker is reused only if the previous query had the same type. For example,
        // after a search, an old folder marker is not sent with a new folder listing.
        isPaging = (lastRequestType == requestType && paginationMarker.length() > 0);

        if( isPaging )
          addQueryParam(requestType == 0 ? "marker" : "offset",paginationMarker.getText());

        break;

      case 1: // Search
        url.setText("https://api.box.com/2.0/search");
        addQueryParam("query",id);

        if( maxSearchResults > 0 )
          addIntQueryParam("limit",maxSearchResults);

        isPaging = (searchOffset.length() > 0);

        if( isPaging )
          addQueryParam("offset",searchOffset.getText());

        // A custom ancestor_folder_ids parameter is rewritten in place to bare ids; for example
        // "d:11" becomes "11", because the search endpoint takes plain folder ids.
        queryParamNdx = findParam(customParams,"ancestor_folder_ids");

        if( queryParamNdx > -1 )
        {
          QueryParam param = (QueryParam)customParams.get(queryParamNdx);
          TextBuffer value = new TextBuffer();       

          value.setText(param.getValue());
          value.replace("d:","");
          param.setValue(value.getText());    
        } // if

        break;

      case 3: // Versions
        buildResourceUrl("/versions",id,url); // File versions
        if( maxResults > 0 )
          addIntQueryParam("limit",maxResults);

        isPaging = (versionsOffset.length() > 0);

        if( isPaging )
          addQueryParam("offset",versionsOffset.getText());

        break;

      default:
        break;
    } // switch

    // Version listings are the only query sent without the default fields list.
    if( requestType != 3 )
      addQueryParam("fields",defaultResourceFields.getText());

    bodyPending = true;
    sendRequest(url.getText(),1,"");

    // Results are kept and extended only when appendResults is on and this call fetched a further
    // page of the same kind of query; otherwise the list starts empty.
    if(!appendResults || lastRequestType != requestType || !isPaging )
      resources.clear();

    // Version entries carry no item id of their own, so the file id is passed down to become each
    // version's Id.
    parseEntries(requestType == 3 ? id : "");

    switch( requestType )
    {
      case 0: // Folder
        // An absent or null next_marker clears the marker, which ends folder paging.
        setPaginationMarker(trySelectPath("/json/next_marker") && !isNull() ? getString() : "");
        break;

      case 1: // Search
        addPagingInfo(searchOffset);
        break;

      case 2: // Trash bucket
        addPagingInfo(paginationMarker);
        break;

      case 3: // Versions
        addPagingInfo(versionsOffset);
        break;

      default:
        break;
    } // switch

    lastRequestType = requestType;
  } // queryResources


  //*************************************************
  private String normalizeId(String s)
  {
    scratch.setText(s);

    if( scratch.charAt(1) == ':' )
      scratch.deleteLeading(2);

    return scratch.getText();
  } // normalizeId

  
  //*************************************************
  private void parseEntries(String parentId)
  {
    int            n = 0;
    TextBuffer     entryPath = new TextBuffer();

    selectPath("/json/entries");
    n = getArrayLength();

    // Iterate through each item in the "entries" array
    for(int ndx=1; ndx <= n; ndx++)
    {
      entryPath.format("/json/entries/[%d]",ndx);

      // Skip web link entries
      selectSubPath(entryPath.getText(),"/type");

      if( compare("web_link",getString()) != 0 )
      {
        BoxResource resource = new BoxResource();
        // Preset Id: parseResource overwrites it for files and folders but keeps it for
        // file_version entries, which store their own id as the version id.
        resource.setId(parentId);
        parseResource(entryPath.getText(),resource);

        resources.add(resource);
        notifyFileDetails(resource.getId(),
                                 resource.getOwnedBy(),
                                 resource.getEtag(),
                                 resource.getType(),
                                 resource.getName(),
                                 resource.getSha1(),
                                 resource.getSize(),
                                 resource.getContentModifiedAt(),
                                 resource.getExpiresAt(),
                                 resource.getParentId(),
                                 resource.isTrashed(),
                                 resource.getSharedLinkUrl());
      } // if
    } // for
  } // parseEntries


  //*************************************************
  private void parseResource(String path, BoxResource resource)
  {
    TextBuffer value        = new TextBuffer();
    boolean    isFileVersion;

      selectSubPath(path,"/type");
      value.setText(getString());

      // A file_version is stored as a file (type 0) but keeps the flag so its id goes to the
      // version id.
      isFileVersion = value.textEquals("file_version");

      if( isFileVersion || value.textEqualsIgnoreCase("file") )
        resource.setType(0);
      else if( value.textEquals("folder") )
        resource.setType(1);
      else
        throw new ServiceException(600,"Couldn't parse resource; unsupported type.");

    // Parse response
    if( trySelectSubPath(path,"/content_created_at") && !isNull() )
      resource.setContentCreatedAt(getString());

    if( trySelectSubPath(path,"/content_modified_at") && !isNull() )
      resource.setContentModifiedAt(getString());

    if( trySelectSubPath(path,"/created_by/login") )
      resource.setCreatedBy(getString());

    if( trySelectSubPath(path,"/created_at") && !isNull() )
      resource.setCreatedAt(getString());

    if( trySelectSubPath(path,"/description") )
      resource.setDescription(getString());

    if( trySelectSubPath(path,"/etag") && !isNull() )
      resource.setEtag(getString());

    if( trySelectSubPath(path,"/expires_at") && !isNull() )
      resource.setExpiresAt(getString());

    if( trySelectSubPath(path,"/sha1") )
      resource.setSha1(getString());

    // File and folder ids are stored with their "f:"/"d:" prefix so later calls can tell the two
    // kinds apart.
    if( trySelectSubPath(path,"/id") )
    {
      if( isFileVersion )
        resource.setVersionId(getString());    // Resource Version Id
      else
        resource.setId(formatId(getString(),resource.getType() == 0));
    } // if

    if( trySelectSubPath(path,"/modified_by/login") )
      resource.setModifiedBy(getString());

    if( trySelectSubPath(path,"/modified_at") )
      resource.setModifiedAt(getString());

    if( trySelectSubPath(path,"/name") )
      resource.setName(getString());

    if( trySelectSubPath(path,"/owned_by/login") )
      resource.setOwnedBy(getString());

    // A parent is always a folder, so it gets the "d:" prefix.
    if( trySelectSubPath(path,"/parent/id") )
      resource.setParentId(formatId(getString(),false));

    if( trySelectSubPath(path,"/purged_at") && !isNull() )
      resource.setPurgedAt(getString());

    // The sub-fields are read only when shared_link is present and not null; items without a link
    // keep the defaults.
    if( trySelectSubPath(path,"/shared_link") && !isNull() )
    {
      if( trySelectSubPath(path,"/shared_link/url") )
        resource.setSharedLinkUrl(getString());

      if( trySelectSubPath(path,"/shared_link/effective_access") )
        resource.setSharedLinkAccess(parseAccessLevel(getString()));

      if( trySelectSubPath(path,"/shared_link/permissions/can_download") )
        resource.setSharedLinkCanDownload(getBoolean());

      if( trySelectSubPath(path,"/shared_link/download_url") && !isNull() )
        resource.setSharedLinkDownloadUrl(getString());

      if( trySelectSubPath(path,"/shared_link/unshared_at") && !isNull() )
        resource.setSharedLinkUnsharedAt(getString());

      if( trySelectSubPath(path,"/shared_link/is_password_enabled") )
        resource.setSharedLinkPasswordEnabled(getBoolean());
    } // if

    if( trySelectSubPath(path,"/size") )
      resource.setSize(getLong());

    if( trySelectSubPath(path,"/sync_state") )
      resource.setSyncState(parseSyncState(getString()));

    // Tags are stored as one comma-joined string; updateResource splits them on commas again when
    // writing.
    if( trySelectSubPath(path,"/tags") )
    {
      StringList tags = new StringList();

      readStringArray(tags);
      join(tags,",",value);
      resource.setTags(value.getText());
    } // if

    // Any item_status other than "active" marks the resource as trashed.
    if( trySelectSubPath(path,"/item_status") )
      resource.setTrashed(compare("active",getString()) != 0);

    if( trySelectSubPath(path,"/trashed_at") && !isNull() )
      resource.setTrashedAt(getString());

    if( trySelectSubPath(path,"/file_version/id") )
      resource.setVersionId(getString());
  } // parseResource


  //*************************************************
  private String parseCreatedId(boolean isFile)
  {
    String retval;

    if( trySelectPath("/json/id") )
      retval = formatId(getString(),isFile);
    else if( trySelectSubPath("/json/entries","/[1]/id") )
      retval = formatId(getString(),isFile);
    else
      throw new ServiceException(600,"Cannot parse resource Id from response.");

    return retval;
  } // parseCreatedId


  //*************************************************
  private void parseUploadSession()
  {
    selectPath("/json/session_endpoints/status");
    resumeUrl.setText(getString());
    selectPath("/json/session_expires_at");
    uploadExpDate.setText(getString());
    selectPath("/json/part_size");
    fragmentSize = getInt(); // FragmentSize
    selectPath("/json/num_parts_processed");
    fragmentOffset = fragmentSize * getLong();
  } // parseUploadSession


  //*************************************************
  private String formatId(String id, boolean isFile)
  {
    scratch.setText(isFile ? "f:" : "d:");
    scratch.append(id);
    return scratch.getText();
  } // formatId


  //*************************************************
  private void postUploadSession(String url, String jsonData)
  {
    contentSent = true;
    setContentType("application/json");
    sendRequest(url,2,jsonData);
    parseUploadSession();                              
  } // postUploadSession


  //*************************************************
  private void listUploadedParts(TextBuffer parts)
  {
    TextBuffer url  = new TextBuffer();
    TextBuffer temp = new TextBuffer();
    
    requireNonEmpty(resumeUrl.getText(),"ResumeURL must be set before attempting to retrieve list of already uploaded fragments.");

    url.setText(resumeUrl.getText());
    url.append("/parts");

    // The parts listing sends no body, so the content type is blanked.
    setContentType("");
    parts.clear();

    do
    {
      contentSent = true;
      if( temp.length() > 0 )
        addQueryParam("offset",temp.getText());

      sendRequest(url.getText(),1,"");
      jsonReader.setBuffered(true);

      if(! readRawValue("/json/entries",temp)) // Array with parts uploaded so far
        throw new ServiceException(600,"Failed to commit resumable upload.");

      // First and last chars will be brackets, so remove them
      temp.keepRange(temp.indexOf('[')+1,temp.lastIndexOf(']'));
      temp.trim();

      if( parts.length() > 0 )
        parts.appendChar(',');

      parts.append(temp.getText());
      // temp is reused here to hold the next offset; an empty value ends the loop.
      addPagingInfo(temp);
    }
    while( temp.length() > 0 );
  } // listUploadedParts


  //************************************************* upload()
  private void upload(BoxResource resource, boolean allowEmptyContentAsUpdate)
  {
    // A resume needs chunked mode, a non-zero offset from an earlier session, and its resumeUrl;
    // otherwise 609 is thrown.
    boolean     resuming = (chunkedUpload && fragmentOffset > 0);
    TextBuffer  tempPath      = new TextBuffer();

    if( resuming && resumeUrl.length() == 0 )
      throw new ServiceException(609,"UploadSessionId must be set before attempting to resume an upload.");

    beginUpload();

    boolean      useTemp           = false;
    long         contentLength     = getContentLength(contentStream);

    if( resource.getType() == 0 && (contentLength != 0 || !allowEmptyContentAsUpdate) )
    {
      // Content may be staged in a temp file first; the length is then taken from that file, and
      // the file is deleted in the finally block.
      if( (contentLength > 0 || inputStream != null) && shouldUseTempFile() )
      {
        createTempFilePath(tempPath);
        writeTempFile(tempPath.getText(),true,contentStream,inputStream);
        useTemp = true;
        contentLength = getFileSize(tempPath.getText());
      } // if

      // A positive length in chunked mode starts a new session; a resume always continues chunked,
      // whatever the length.
      boolean chunked = resuming || (chunkedUpload && contentLength > 0);
      long    mark = -1;

      // Marks a caller-owned stream so it can be rewound after hashing and read again for the
      // chunks.
      if( chunked && !useTemp && inputStream != null )
        mark = markInputStream();

      boolean     closeInputStream = getCloseInputStream();
      TextBuffer  savedContentType  = new TextBuffer();
      TextBuffer  savedHeaders      = new TextBuffer();
      try
      {
        savedContentType.setText(getContentType());
        savedHeaders.setText(getExtraHeaders());

        resetConnection();
        uploadInProgress = true;

        TextBuffer metadata = new TextBuffer();

        // Metadata for the upload; not sent when resuming
        if( !resuming )
        {
          beginJson();
            this.jsonWriter.beginObject();
              if(! allowEmptyContentAsUpdate )
                writeString((chunked ? "file_name" : "name"),resource.getName());

              if( chunked )
              {
                writeLong("file_size",contentLength);

                if(! allowEmptyContentAsUpdate )
                  writeString("folder_id",normalizeId(resource.getParentId()));
              } // if
              else
              {
                writeOptionalString("content_modified_at",clientModifiedTime.getText(),2);

                if(! allowEmptyContentAsUpdate )
                {
                  writeOptionalString("content_created_at",clientCreatedTime.getText(),2);
                  this.jsonWriter.writeName("parent");
                  this.jsonWriter.beginObject();
                    writeString("id",normalizeId(resource.getParentId()));
                  this.jsonWriter.endObject();
                } // if
              } // else
            this.jsonWriter.endObject();  

          metadata.setText(this.jsonWriter.getJson());

          if( metadata.textEquals("{}") )
            metadata.clear();
        } // if

        TextBuffer url = new TextBuffer();
        url.setText("https://upload.box.com/api/2.0/files");

        // A version update posts to .../files/{id}, followed below by "/upload_sessions" or
        // "/content".
        if( allowEmptyContentAsUpdate && !resuming )
          url.appendFormat("/%s",normalizeId(resource.getId()));

        if( chunked )
        {
          if( !resuming )
          {
            url.append("/upload_sessions"); 
            postUploadSession(url.getText(),metadata.getText());
          } // if

          // Keeps the stream open during hashing; the caller's closing setting is restored in the
          // finally block.
          if( mark > -1 )
            setCloseInputStream(false);

          beginChunkedUpload(contentLength,contentStream,tempPath.getText());

          ByteBuffer  fragment = new ByteBuffer();
          TextBuffer  outgoing = new TextBuffer();
          TextBuffer  incoming = new TextBuffer();

          resetInputStream(mark);
          // Whole-file digest for the commit's Digest header, read from the temp file or the
          // rewound source.
          computeDigest(fragment,tempPath.getText(),closeInputStream,true,incoming);
          outgoing.format("Digest: sha=%s\r\n",incoming.getText());

          if( allowEmptyContentAsUpdate )
          {
            // A version update sends the etag as If-Match so the commit fails if the file changed
            // since it was read.
            if( lengthOf(resource.getEtag()) > 0 )
              outgoing.appendFormat("If-Match: %s\r\n",resource.getEtag());
          } // if

          setExtraHeaders(outgoing.getText());
          setContentType("application/json");

          // incoming now holds the comma-joined parts list that the commit body wraps in an array.
          listUploadedParts(incoming);

          // Commit body: an optional attributes object with content_modified_at, plus the parts
          // array.
          beginJson();
          this.jsonWriter.beginObject();
            if( clientModifiedTime.length() > 0 )
            {
              this.jsonWriter.writeName("attributes");
              this.jsonWriter.beginObject();
                writeString("content_modified_at",clientModifiedTime.getText());
              this.jsonWriter.endObject();
            } // if

            this.jsonWriter.writeName("parts");
            this.jsonWriter.beginArray();
            this.jsonWriter.writeRaw(incoming.getText());
            this.jsonWriter.endArray();
          this.jsonWriter.endObject();

          url.setText(resumeUrl.getText());
          url.append("/commit");
          contentSent = true;
          sendRequest(url.getText(),2,this.jsonWriter.getJson());
        } // if
        else
        {
          url.append("/content"); 
          // Simple upload of the whole content in one multipart request; the etag is passed only
          // for version updates.
          uploadMultipart(url.getText(),resource.getName(),(allowEmptyContentAsUpdate ? resource.getEtag() : ""),metadata,tempPath.getText());
        } // else
      } // try
      finally
      {
        if( useTemp )
          deleteFile(tempPath.getText());

        setContentType(savedContentType.getText());
        setExtraHeaders(savedHeaders.getText());
        uploadInProgress = false;

        resetRequestState();
        setCloseInputStream(closeInputStream);
      } // finally
    } // if
  } // upload


  //*************************************************
  private long fetchFileSize(String id, String versionId)
  {
    long fileSize = -1;

    if(! isFileId(id) )
      return fileSize;

    TextBuffer buffer = new TextBuffer();
    buildResourceUrl("",id,buffer);
    addOptionalQueryParam("version",versionId);

    // Just get the size
    addQueryParam("fields","size");

    try
    {
      sendRequest(buffer.getText(),1,"");

      if( trySelectPath("/json/size") )
        fileSize = getLong();
    }
    catch(ServiceException ignore)
    {
    }

    return fileSize;
  } // fetchFileSize


  //*************************************************
  private void updateResource(BoxResource resource, boolean renameOnly)
  {
    TextBuffer value = new TextBuffer();

    beginJson();
    jsonWriter.beginObject();
      value.setText(normalizeId(resource.getParentId()));

      // The parent is written only when the resource has one, so the item is not moved otherwise.
      if( value.length() > 0 )
      {
        jsonWriter.writeName("parent");
        jsonWriter.beginObject();
          writeString("id",value.getText());
        jsonWriter.endObject();
      } // if

      if( renameOnly )
        writeOptionalString("name",resource.getName(),2);
      else
      {
        StringList tags = new StringList();

        writeString("name",resource.getName());
        writeString("description",resource.getDescription());

        split(resource.getTags(),",",tags);
        writeStringArray("tags",tags,2);

        if( resource.getType() == 1 )
        {
          appendSyncState(resource.getSyncState(),value);
          writeOptionalString("sync_state",value.getText(),2);
        } // if
      } // else
    jsonWriter.endObject();

    TextBuffer    url          = new TextBuffer();
    TextBuffer    headers      = new TextBuffer();   
    TextBuffer    savedHeaders = new TextBuffer();   

    buildResourceUrl("",resource.getId(),url);
    savedHeaders.setText(getExtraHeaders());

    if( lengthOf(resource.getEtag()) > 0 )
      headers.format("If-Match: %s\r\n",resource.getEtag());

    try
    {
      contentSent = true;
      setExtraHeaders(headers.getText());
      // Asks for the default fields so the reply holds the full updated item, which
      // refreshResource parses.
      addQueryParam("fields",defaultResourceFields.getText());

      sendRequest(url.getText(),5,jsonWriter.getJson());                               
    }
    finally
    {
      setExtraHeaders(savedHeaders.getText());
      resetRequestState();
    }
  } // updateResource


  //*************************************************
  private void uploadMultipart(String url, String filename, String etag, TextBuffer metadata, String tempPath)
  {
    TextBuffer        outgoing    = new TextBuffer();
    ByteBuffer        partData    = new ByteBuffer();
    TextBuffer        temp        = new TextBuffer();
    boolean           useTemp     = false;

    if( hashSimpleUploads )
    {
      // closeStream false so the stream is rewound after hashing and can still feed the file part.
      computeDigest(partData,tempPath,false,false,temp);
      outgoing.format("Content-MD5: %s\r\n",temp.getText());
    } // if

    if( lengthOf(etag) > 0 )
      outgoing.appendFormat("If-Match: %s\r\n",etag);

    multipartWriter.reset();

    // Add metadata part
    if( metadata.length() > 0 )
    {
      MultipartPart multipartChunk = new MultipartPart();

      multipartChunk.setEncoding(4);
      multipartChunk.setHeaders("Content-Disposition: form-data; name=\"attributes\"\r\nContent-Type: application/json\r\n");
      multipartChunk.setContent(metadata.getRaw());
      multipartWriter.getParts().addElement(multipartChunk);  
    } // if

    // Add file
    MultipartPart multipartChunk = new MultipartPart();

    if( lengthOf(tempPath) > 0 )
      multipartChunk.setFile(tempPath);
    else if( inputStream != null )
      multipartChunk.setStream(inputStream);
    else if( localFile.size() > 0 )
      multipartChunk.setFile(getLocalFilePath());
    else if( contentStream.length() > 0 )
      multipartChunk.data = contentStream.getBytes();

    temp.format("Content-Disposition: form-data; name=\"file\"; filename=\"%s\"\r\nContent-Type: application/octet-stream\r\n",filename);
    multipartChunk.setEncoding(4);
    multipartChunk.setHeaders(temp.getText());       
    multipartWriter.getParts().addElement(multipartChunk);  
    
    try
    {
      // With UploadTempFile set, the body is built on disk, sent from the file with its size as
      // Content-Length, and deleted in the finally block; otherwise it is built and sent from
      // memory.
      if( tempFilePath.length() > 0 )
      {
        useTemp = true;
        multipartWriter.setOutputFile(tempFilePath.getText());
        multipartWriter.writeToFile();
        trackTempFile(tempFilePath.getText());
      } // if
      else
        multipartWriter.build();
      
      // The content type must carry the same boundary the writer used to separate the parts.
      temp.format("multipart/form-data; boundary=\"%s\"",multipartWriter.getBoundary());
      setContentType(temp.getText());
      setExtraHeaders(outgoing.getText());
      contentSent = true;

      if( useTemp )
      {
        setContentLength(getFileSize(tempFilePath.getText()));
        sendRequest(url,2,"");
      } // if
      else
      {
        byte [] mpData = multipartWriter.getBytes();   
        setContentLength(mpData.length);
        sendBytes(url,2,mpData,mpData.length,true);
      } // else
    }
    finally
    {
      if( useTemp )
        deleteFile(tempFilePath.getText());
    } // finally
  } // uploadMultipart


  //*************************************************
  @Override
  protected void uploadChunk(ByteBuffer partData, long totalLength)
  {
    contentSent = true;

    final String X_FRAGMENT_SUFFIX = "Content-Range: bytes %lld-%lld/%lld\r\nDigest: sha=%s\r\n";
    TextBuffer temp = new TextBuffer();
    TextBuffer headers = new TextBuffer();

    computeDigest(partData,"",false,true,temp);
    headers.format(X_FRAGMENT_SUFFIX,fragmentOffset,(fragmentOffset + partData.length() - 1),totalLength,temp.getText());

    setExtraHeaders(headers.getText());
    setContentType("application/octet-stream");

    sendBytes(resumeUrl.getText(),5,partData.getBytes(),partData.length(),true);

    fragmentOffset += partData.length();
  } // uploadChunk


  //*************************************************
  private void appendQueryParams(String url, TextBuffer destUrl)
  { 
    destUrl.setText(url);
    destUrl.normalize();

    int         nameEndNdx;
    QueryParam  param;
    TextBuffer  pair;

    if(! contentSent )
    {
      for(int ndx=0; ndx < customParams.size(); ndx++)
      {
        param = (QueryParam)customParams.get(ndx);
        addQueryParam(param.getName(),param.getValue());
      } // for
    } // if

    nameEndNdx = destUrl.indexOf('?');

    if( nameEndNdx > -1 )
    {
      StringList  nameValueArr = new StringList();
      
      split(destUrl.substringFrom(nameEndNdx+1),"&",nameValueArr);
      destUrl.keepRange(0,nameEndNdx);

      pair = new TextBuffer();
      TextBuffer value = new TextBuffer();

      for(int ndx=0; ndx < nameValueArr.size(); ndx++)
      {
        pair.setText(nameValueArr.get(ndx));
        nameEndNdx = pair.indexOf('=');
        
        if( nameEndNdx >= 0 )
        {
          if( nameEndNdx > 0 )
          {
            value.setText(pair.substringFrom(nameEndNdx+1));
            pair.keepRange(0,nameEndNdx);
            addQueryParam(pair.getText(),value.getText()); 
          } // if
        } // if
        else
          addQueryParam(pair.getText(),""); 
      } // for
    } // if

    for(int ndx=0; ndx < queryParams.size(); ndx++)
    {
      param = (QueryParam)queryParams.get(ndx);
      destUrl.appendChar(ndx > 0 ? '&' : '?');
      destUrl.appendUrlEncoded(param.getName());       
      destUrl.appendChar('=');
      destUrl.appendUrlEncoded(param.getValue());
    } // for
  } // appendQueryParams


  //*************************************************
  @Override
  protected void sendBytes(String url, int method, byte [] content, int contentLength, boolean writeOnly)
  {
    int len = (contentLength < 0 ? content.length : contentLength);

    TextBuffer  fullUrl          = new TextBuffer();
    TextBuffer  savedContentType = new TextBuffer();

    try
    {
      // Requests marked bodyPending go out with no content type; the saved one is put back in the
      // finally block.
      if( bodyPending )
      {
        savedContentType.setText(getContentType());
        setContentType("");
      } // if

      appendQueryParams(url,fullUrl);
      setRequestUrl(fullUrl.getText());

      setRequestBody(content,0,len);
      execute(method,writeOnly);
    }
    finally
    {
      if( savedContentType.length() > 0 )
        setContentType(savedContentType.getText());

      if(!uploadInProgress )
        resetConnection();

      closeConnection();
      resetRequestState();
    } // finally
  } // sendBytes


  //*************************************************
  @Override
  protected void resetRequestState()
  {
    if( !suppressReset )
    {
      bodyPending = false;
      contentSent = false;
      super.resetRequestState();
    } // if
  } // resetRequestState


  //*************************************************
  @Override
  protected void handleError(TextBuffer response)
  {
    TextBuffer buf = new TextBuffer();

    beginErrorParse();

    try
    {
      jsonReader.load(response.getText());
      jsonReader.parse();
      jsonReader.select("/json/code");
      buf.format("Server Error [%s]",getString());

      if( trySelectPath("/json/message") )
        buf.appendFormat(": %s",getString());
    } // try
    catch(Exception ignore)
    {
      buf.setText(response.getRaw());
    } // catch

    if( buf.contains("unauthorized") ||
        buf.contains("invalid_grant") ||
        buf.contains("access_denied_insufficient_permissions") )
      throw new ServiceException(603,buf.getText());
    else if( buf.contains("[trashed]") )
      throw new ServiceException(702,buf.getText());
    else
      throw new ServiceException(600,buf.getText());
  } // handleError


  //*************************************************
  @Override
  public void notifyProgress(int chunkSize, int bytesDownloaded, boolean [] cancel)
  {
    if( delegate != null )
      delegate.notifyProgress(chunkSize,bytesDownloaded,cancel);
  } // notifyProgress


  //*************************************************
  @Override
  public void notifyFileDetails(String id, String ownedByUser, String etag, int resourceType, String name,
                                String sha1, long size, String clientModTime, String expirationTime, String parentId, boolean isTrashed, String url)
  {
    if( delegate != null )
      delegate.notifyFileDetails(id,ownedByUser,etag,resourceType,name,sha1,size,clientModTime,expirationTime,parentId,isTrashed,url);
  } // notifyFileDetails
} // class BoxResourceRequest
