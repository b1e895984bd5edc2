/*
 * Reads at most size bytes of a SeekableStream, starting at offset. It seeks before every read so
 * that it stays correct even if other code moves the stream between reads. Each read moves offset
 * forward and shrinks remaining, and once the window is used up, reads return -1.
 */
package JaldeFen;

import java.io.IOException;
import java.io.InputStream;

/**
 * A window of a SeekableStream: size bytes from offset.
 */
class RangeInputStream extends InputStream {
	private SeekableStream stream;
	private long offset;
	private long remaining;

	public RangeInputStream(SeekableStream stream, long offset, long size) {
		this.stream = stream;
		this.offset = offset;
		this.remaining = size;
	}

	@Override
	public int read() {
		byte[] b = new byte[1];
		return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if (remaining <= 0)
			return -1;
		try {
			stream.seek(offset);
			int n = stream.read(b, off, (int)Math.min(len, remaining));
			if (n > 0) {
				offset += n;
				remaining -= n;
			}
			return n;
		} catch(IOException e) {
			throw new ArchiveException(e);
		}
	}
}
