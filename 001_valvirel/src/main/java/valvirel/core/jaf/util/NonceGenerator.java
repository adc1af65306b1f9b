package valvirel.core.jaf.util;

import java.security.SecureRandom;

/**
 * Random tokens for CSRF protection.
 */
public final class NonceGenerator {
	private static final int NONCE_BYTES = 32;

	private static final char[] URL_SAFE_CHARS =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

	private static final SecureRandom RANDOM = new SecureRandom();

	private NonceGenerator() {}

	/**
	 * A fresh random nonce of 256 bits, written with the URL-safe base64 alphabet so it can go
	 * into URLs and form fields unencoded.
	 */
	public static String generateUrlSafeNonce() {
		byte[] bytes = new byte[NONCE_BYTES];
		RANDOM.nextBytes(bytes);
		StringBuilder nonce = new StringBuilder(NONCE_BYTES * 4 / 3 + 1);
		int bits = 0;
		int bitCount = 0;
		for (byte b : bytes) {
			bits = (bits << 8) | (b & 0xff);
			bitCount += 8;
			while (bitCount >= 6) {
				bitCount -= 6;
				nonce.append(URL_SAFE_CHARS[(bits >> bitCount) & 0x3f]);
			}
		}
		if (bitCount > 0) {
			nonce.append(URL_SAFE_CHARS[(bits << (6 - bitCount)) & 0x3f]);
		}
		return nonce.toString();
	}
}
