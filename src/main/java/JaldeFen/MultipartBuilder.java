/*
 * Collects parts in order, and build serializes them into body. Each part gets "--" plus the
 * boundary, its header lines and a blank line before its content and a CRLF after it, and the body
 * ends with the closing boundary. reset starts over with a new random boundary.
 */
package JaldeFen;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.Vector;

/**
 * Builds a multipart/form-data body from its parts, in memory or into a file.
 */
public class MultipartBuilder
{
  private Object parent;
  private Object state;
  private Vector<MultipartPart> parts = new Vector<MultipartPart>();
  private String boundary;
  private String outputFile;
  private byte [] body = new byte[0];

  public MultipartBuilder(Object parent, Object state)
  {
    this.parent = parent;
    this.state = state;
    reset();
  }

  public void reset()
  {
    parts.clear();
    boundary = "----JaldeFen" + UUID.randomUUID().toString().replace("-","");
    outputFile = null;
    body = new byte[0];
  }

  public Vector<MultipartPart> getParts() { return parts; }

  public String getBoundary() { return boundary; }

  public void setOutputFile(String path) { outputFile = path; }

  public void build()
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for( MultipartPart part : parts )
      {
        out.write(("--"+boundary+"\r\n"+part.getHeaders()+"\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(part.getBytes());
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
      }
      out.write(("--"+boundary+"--\r\n").getBytes(StandardCharsets.UTF_8));
      // body is replaced only after every part was written; a failing part leaves the previous
      // body and raises a ServiceException.
      body = out.toByteArray();
    }
    catch(Exception e)
    {
      throw new ServiceException(600,"Cannot build the multipart body: "+e.getMessage());
    }
  }

  public void writeToFile()
  {
    // Builds first so the file holds the current parts; outputFile must be set first, or the write
    // fails with a ServiceException.
    build();
    try
    {
      Files.write(Path.of(outputFile),body);
    }
    catch(Exception e)
    {
      throw new ServiceException(600,"Cannot write "+outputFile+": "+e.getMessage());
    }
  }

  public byte [] getBytes() { return body; }
}
