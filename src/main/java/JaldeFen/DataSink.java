package JaldeFen;

/**
 * Where a decoded folder's bytes go.
 */
public interface DataSink {
	/**
	 * Arguments are in the order array, start offset, byte count.
	 */
	void write(byte[] buf, int off, int len);
}
