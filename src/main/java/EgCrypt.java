import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The agent's encryption of the passwords in its tests' arguments: AES with the agent's own key,
 * Base64 text. decrypt gives back what encrypt was given.
 */
public class EgCrypt {

	private static Cipher cipher(int mode) throws Exception {
		// The key is the SHA-256 digest of fixed text. AES uses its first 16 bytes, and oldencrypt
		// uses all 32.
		byte[] key = MessageDigest.getInstance("SHA-256").digest("agent password key".getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
		return cipher;
	}

	public static String encrypt(String text) {
		try {
			// Returns "" when encryption fails.
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8")));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The agent's older scheme, which its Windows helper eGRunAS.exe reads: each byte XORed with
	 * the key's, in hex.
	 */
	public static String oldencrypt(String text) {
		try {
			byte[] key = MessageDigest.getInstance("SHA-256").digest("agent password key".getBytes("UTF-8"));
			byte[] bytes = text.getBytes("UTF-8");
			String hex = "";
			for (int i = 0; i < bytes.length; i++) {
				// Byte i is XORed with key byte i mod 32 and written as two hex digits, so a
				// 3-byte password gives 6 characters.
				hex += String.format("%02x", (bytes[i] ^ key[i % key.length]) & 0xff);
			}
			return hex;
		} catch (Exception e) {
			return "";
		}
	}

	/** The text encrypt was given; "" for "" or for what encrypt did not make. */
	public static String decrypt(String text) {
		try {
			// Bad Base64, a wrong length or bad padding all end in "".
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
