/*
 * Decrypts a 7z AES-256-CBC coder stream. deriveKey hashes the inherited password with the salt
 * from the coder's properties into a 32-byte key. open wraps the input in a CipherInputStream
 * using that key and the properties' IV, so the key must be set by deriveKey or setKey first.
 */
package JaldeFen;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 (CBC) as 7z uses it: the key is SHA-256 of salt and password repeated 2^cycles times.
 */
class AesDecoder extends MethodDecoder {
	public static final long METHOD_ID = 0x06F10701;

	private byte[] key;

	public AesDecoder(Coder coder) {
		super(coder);
	}

	@Override
	public boolean needsPassword() {
		return true;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	public byte[] getKey() {
		return key;
	}

	private int numCyclesPower() {
		// Low six bits of byte 0: 0xD3 gives 19, so the hash loop runs 2^19 = 524288 rounds.
		return coder.properties[0] & 0x3F;
	}

	private byte[] salt() {
		byte[] p = coder.properties;
		if ((p[0] & 0xC0) == 0)
			return new byte[0];
		// Bit 7 of byte 0 plus byte 1's high nibble: p[0]=0xD3 and p[1]=0x7F give 1+7 = 8 salt
		// bytes from index 2.
		int saltSize = ((p[0] >> 7) & 1) + ((p[1] & 0xFF) >> 4);
		byte[] salt = new byte[saltSize];
		System.arraycopy(p, 2, salt, 0, saltSize);
		return salt;
	}

	private byte[] iv() {
		byte[] p = coder.properties;
		byte[] iv = new byte[16];
		if ((p[0] & 0xC0) == 0)
			return iv;
		// Bit 6 plus the low nibble, so 0xD3/0x7F gives 16; a shorter IV leaves zeros at the end.
		int ivSize = ((p[0] >> 6) & 1) + (p[1] & 0x0F);
		System.arraycopy(p, 2 + salt().length, iv, 0, ivSize);
		return iv;
	}

	public void deriveKey() throws CryptoException {
		byte[] salt = salt();
		byte[] pw = password.getBytes(StandardCharsets.UTF_16LE);
		// Power 0x3F skips hashing: the key is the salt then the password bytes, cut at 32 and
		// zero-filled.
		if (numCyclesPower() == 0x3F) {
			key = new byte[32];
			System.arraycopy(salt, 0, key, 0, salt.length);
			System.arraycopy(pw, 0, key, salt.length, Math.min(pw.length, 32 - salt.length));
			return;
		}
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			byte[] counter = new byte[8];
			for (long round = 0; round < (1L << numCyclesPower()); round++) {
				sha.update(salt);
				sha.update(pw);
				sha.update(counter);
				// Increments the 8-byte little-endian round counter, carrying into the next byte
				// whenever one wraps to zero.
				for (int i = 0; i < 8 && ++counter[i] == 0; i++);
			}
			key = sha.digest();
		} catch(Exception e) {
			throw new CryptoException(e);
		}
	}

	@Override
	public InputStream open(InputStream in, long outSize) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv()));
			return new CipherInputStream(in, cipher);
		} catch(Exception e) {
			throw new ArchiveException(e);
		}
	}
}
