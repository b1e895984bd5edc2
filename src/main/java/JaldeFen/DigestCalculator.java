/*
 * Hashes one input with a MessageDigest and keeps the result as lower-case hex. Callers set the
 * algorithm and one input, call compute, then read getDigest.
 */
package JaldeFen;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Computes the digest of bytes, a file or a stream, as hex text.
 */
public class DigestCalculator
{
  private Object parent;
  private Object state;
  private String algorithm;
  private int mode;
  private boolean encodeOutput;
  private boolean closeStream;
  private byte [] bytes;
  private String file;
  private InputStream stream;
  private String digest = "";

  public DigestCalculator(Object parent, Object state)
  {
    this.parent = parent;
    this.state = state;
    reset();
  }

  /**
   * Also run by the constructor, so a new object starts with SHA-1, no input and an empty digest.
   */
  public void reset()
  {
    algorithm = "SHA-1";
    mode = 0;
    encodeOutput = true;
    closeStream = false;
    bytes = null;
    file = null;
    stream = null;
    digest = "";
  }

  public void setAlgorithm(String value) { algorithm = value; }

  /** 0 computes a digest; no other mode is used. */
  public void setMode(int value) { mode = value; }

  public void setEncodeOutput(boolean value) { encodeOutput = value; }

  /**
   * Takes a "Name=Value" setting: CloseInputStreamAfterProcessing.
   */
  public void configure(String setting)
  {
    JsonSelector s = new JsonSelector(setting);
    if( s.is("CloseInputStreamAfterProcessing") )
      closeStream = s.boolValue();
  }

  public void setInputBytes(byte [] value) { bytes = value; }

  public void setInputFile(String path) { file = path; }

  public void setInputStream(InputStream value) { stream = value; }

  public void compute()
  {
    try
    {
      MessageDigest md = MessageDigest.getInstance(algorithm);
      // Only the first input set is used, in the order bytes, file, stream; with none set the
      // digest is of empty input.
      if( bytes != null )
        md.update(bytes);
      else if( file != null )
        md.update(Files.readAllBytes(Path.of(file)));
      else if( stream != null )
      {
        // Reads the whole stream into memory; it is closed only when
        // CloseInputStreamAfterProcessing was configured true and the read succeeded.
        md.update(stream.readAllBytes());
        if( closeStream )
          stream.close();
      }
      digest = HexFormat.of().formatHex(md.digest());
    }
    catch(Exception e)
    {
      // Any failure, such as an unknown algorithm name, becomes ServiceException 600 and leaves
      // the previous digest in place.
      throw new ServiceException(600,"Cannot compute the digest: "+e.getMessage());
    }
  }

  public String getDigest()
  {
    return digest;
  }
}
