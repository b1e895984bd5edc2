package JaldeFen;

import java.io.InputStream;

/**
 * One part of a multipart/form-data body: its header lines and its content (bytes, a file or a
 * stream).
 */
public class MultipartPart
{
  public byte [] data;
  private String headers = "";
  private String file;
  private InputStream stream;
  private int encoding;

  /** 4 sends the content as it is (binary). */
  public void setEncoding(int value) { encoding = value; }

  /** Header lines, each ending in "\r\n". */
  public void setHeaders(String value) { headers = value; }

  public String getHeaders() { return headers; }

  /**
   * Stored as UTF-8 bytes.
   */
  public void setContent(String value) { data = value.getBytes(java.nio.charset.StandardCharsets.UTF_8); }

  public void setFile(String path) { file = path; }

  public void setStream(InputStream value) { stream = value; }

  /**
   * A file comes before a stream, and a stream before data. A stream is read to its end, so
   * building a second time gets no bytes from it.
   */
  public byte [] getBytes() throws java.io.IOException
  {
    if( file != null )
      return java.nio.file.Files.readAllBytes(java.nio.file.Path.of(file));
    if( stream != null )
      return stream.readAllBytes();
    return data == null ? new byte[0] : data;
  }
}
