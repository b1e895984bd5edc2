package JaldeFen;

/**
 * Joins a coder's input stream (inIndex) to another coder's output stream (outIndex).
 */
class BindPair {
	/**
	 * Both indexes stay 0 until set.
	 */
	public int inIndex;
	public int outIndex;
}
