/*
 * Collects written bytes in an in-memory buffer that grows as needed; toByteArray returns a new
 * copy of everything written so far.
 */
package JaldeFen;

import java.io.ByteArrayOutputStream;

/**
 * Keeps decoded bytes in memory under a name.
 */
public class ByteArraySink implements DataSink {
	private String name;
	private ByteArrayOutputStream out = new ByteArrayOutputStream();

	public ByteArraySink(String name) {
		this.name = name;
	}

	public void write(byte[] buf, int off, int len) {
		out.write(buf, off, len);
	}

	public byte[] toByteArray() {
		return out.toByteArray();
	}
}
