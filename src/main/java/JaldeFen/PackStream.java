package JaldeFen;

/**
 * A packed stream of an archive: where it starts, how long it is and its CRC.
 */
class PackStream {
	public long offset;
	public long size;
	/**
	 * Kept as an int, so a CRC above 0x7FFFFFFF reads as negative.
	 */
	public int crc;
}
