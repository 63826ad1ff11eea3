/*
 * Hashes text with MD5 and returns the 32-character lower-case hex form, two digits per digest
 * byte.
 */
package com.engine.pub;

import java.security.MessageDigest;

public class MD5 {

	/** The MD5 digest of the UTF-8 text, in lower-case hex. */
	public static String getMD5(String inText) {
		try {
			byte[] vDigest = MessageDigest.getInstance("MD5").digest(inText.getBytes("UTF-8"));
			StringBuilder vHex = new StringBuilder();
			// Masking with 0xff stops negative bytes from sign-extending; the byte -1 becomes 255
			// and prints as ff, not ffffffff.
			for (byte vByte : vDigest)
				vHex.append(String.format("%02x", vByte & 0xff));
			return vHex.toString();
		} catch (Exception e) {
			// Java guarantees the MD5 algorithm and UTF-8, so failures are rethrown unchecked
			// instead of being declared.
			throw new RuntimeException(e);
		}
	}
}
