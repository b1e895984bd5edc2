package JaldeFen;

/**
 * One coder of a folder: its method id, stream counts and properties.
 */
class Coder {
	public long methodId;
	public int numInStreams;
	public int numOutStreams;
	/**
	 * A coder without properties holds a zero-length array, not null.
	 */
	public byte[] properties = new byte[0];

	public static Coder create(long id) {
		Coder coder = new Coder();
		coder.methodId = id;
		return coder;
	}
}
