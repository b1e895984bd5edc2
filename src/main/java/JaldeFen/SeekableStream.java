/*
 * Serves reads from an in-memory byte array through a single cursor that seek can move anywhere
 * from 0 to the array's length inclusive.
 */
package JaldeFen;

import java.io.IOException;
import java.io.InputStream;

/**
 * An archive's bytes, read from any position.
 */
public class SeekableStream extends InputStream {
	private byte[] data;
	private int pos = 0;

	public SeekableStream(byte[] data) throws IOException {
		this.data = data;
	}

	@Override
	public int read() throws IOException {
		// Masks the byte to 0..255 so that only the end of data yields -1.
		return pos < data.length ? data[pos++] & 0xFF : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (pos >= data.length)
			return -1;
		int n = Math.min(len, data.length - pos);
		System.arraycopy(data, pos, b, off, n);
		pos += n;
		return n;
	}

	public void seek(long position) throws IOException {
		// Seeking to exactly the length is allowed and leaves every later read at end of data.
		if (position < 0 || position > data.length)
			throw new IOException("Seek position out of range: " + position);
		pos = (int)position;
	}

	public long position() throws IOException {
		return pos;
	}

	public long length() throws IOException {
		return data.length;
	}
}
