/*
 * Picks a decoder for one coder by its method id, and open wraps the packed input in the matching
 * decompressing stream built from the coder's property bytes. Copy passes the input through
 * unchanged, and the AES id goes to the AesDecoder subclass.
 */
package JaldeFen;

import java.io.IOException;
import java.io.InputStream;
import org.tukaani.xz.LZMA2InputStream;
import org.tukaani.xz.LZMAInputStream;

/**
 * Decodes one coder's stream: Copy, LZMA and LZMA2 here, AES-256 in AesDecoder.
 */
class MethodDecoder {
	public static final long COPY = 0x00;
	public static final long LZMA = 0x030101;
	public static final long LZMA2 = 0x21;

	protected Coder coder;
	protected String password;

	protected MethodDecoder(Coder coder) {
		this.coder = coder;
	}

	// 只有解码器: encoder 为 true 时返回 null
	public static MethodDecoder create(Coder coder, boolean encoder) {
		if (encoder)
			return null;
		if (coder.methodId == COPY || coder.methodId == LZMA || coder.methodId == LZMA2)
			return new MethodDecoder(coder);
		if (coder.methodId == AesDecoder.METHOD_ID)
			return new AesDecoder(coder);
		return null;
	}

	public boolean needsPassword() {
		return false;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public InputStream open(InputStream in, long outSize) throws IOException {
		byte[] props = coder.properties;
		if (coder.methodId == LZMA) {
			// Bytes 1 to 4 hold the dictionary size in little-endian order; byte 0 is passed on as
			// the LZMA properties byte.
			int dictSize = (props[1] & 0xFF) | (props[2] & 0xFF) << 8 | (props[3] & 0xFF) << 16 | (props[4] & 0xFF) << 24;
			return new LZMAInputStream(in, outSize, props[0], dictSize);
		}
		if (coder.methodId == LZMA2) {
			int b = props[0] & 0x3F;
			// Example: b = 16 gives 2 << 19, which is 1 MiB, and b = 17 gives 3 << 19, which is
			// 1.5 MiB; 40 and above mean the largest size, which is capped on the next line.
			int dictSize = b >= 40 ? Integer.MAX_VALUE : (2 | (b & 1)) << (b / 2 + 11);
			return new LZMA2InputStream(in, Math.min(dictSize, LZMA2InputStream.DICT_SIZE_MAX));
		}
		return in;
	}
}
