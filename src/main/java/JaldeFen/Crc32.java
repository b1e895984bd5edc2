/*
 * Running CRC-32 over byte ranges; getValue narrows it to an int, possibly negative.
 */
package JaldeFen;

import java.util.zip.CRC32;

class Crc32 {
	private CRC32 crc = new CRC32();

	public void update(byte[] buf, int off, int len) {
		crc.update(buf, off, len);
	}

	public int getValue() {
		return (int)crc.getValue();
	}
}
