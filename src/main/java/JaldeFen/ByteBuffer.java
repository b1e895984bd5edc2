/*
 * Holds one byte array that is never null: the constructor and setBytes store copies, null becomes
 * empty, and getBytes returns the held array itself.
 */
package JaldeFen;

import java.util.Arrays;

/**
 * A growable array of bytes.
 */
public class ByteBuffer {
  private byte[] data = new byte[0];

  public ByteBuffer() {
  }

  public ByteBuffer(byte[] data, int offset, int length) {
    this.data = Arrays.copyOfRange(data, offset, offset + length);
  }

  public void clear() {
    data = new byte[0];
  }

  public byte[] getBytes() {
    return data;
  }

  public void setBytes(byte[] value) {
    data = (value == null ? new byte[0] : value.clone());
  }

  public int length() {
    return data.length;
  }
}
