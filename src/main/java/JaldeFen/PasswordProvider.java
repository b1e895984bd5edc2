package JaldeFen;

/**
 * Gives the password of an archive's folder and keeps the keys made from passwords; handed in by the caller.
 */
public interface PasswordProvider {
	String getPassword(int folderIndex);

	/**
	 * With putKey, keeps one key per password so a key is made only once.
	 */
	byte[] getKey(String password);

	void putKey(String password, byte[] key);
}
