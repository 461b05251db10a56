/*
 * Encodes and decodes Base64 with an alphabet and a reverse table that the caller supplies.
 * Encoding packs each group of up to three bytes into 24 bits and emits four 6-bit symbols;
 * decoding undoes this after checking the length and each character.
 */
package teltabex.applib.api;

/**
 * Base64 over a caller's 64-character alphabet, padded with '=' as the standard form is.
 */
final class Base64Support {

	private Base64Support() {
	}

	static String encode(byte[] bytes, char[] alphabet) {
		// Four characters per started group of three bytes, so 4 bytes reserve 8 characters.
		StringBuilder sb = new StringBuilder((bytes.length + 2) / 3 * 4);
		for (int i = 0; i < bytes.length; i += 3) {
			int n = bytes.length - i;
			int bits = (bytes[i] & 0xff) << 16 | (n > 1 ? (bytes[i + 1] & 0xff) << 8 : 0)
					| (n > 2 ? bytes[i + 2] & 0xff : 0);
			sb.append(alphabet[bits >> 18 & 63]).append(alphabet[bits >> 12 & 63]);
			// A final group of 1 byte gives two symbols then "==", and a final group of 2 bytes
			// gives three symbols then "=".
			sb.append(n > 1 ? alphabet[bits >> 6 & 63] : '=').append(n > 2 ? alphabet[bits & 63] : '=');
		}
		return sb.toString();
	}

	static char[] toChars(String s) {
		return s.toCharArray();
	}

	/**
	 * @param table the value of each character code, -1 for one outside the alphabet
	 */
	static byte[] decode(char[] chars, byte[] table) {
		int len = chars.length;
		if (len % 4 != 0) {
			throw new IllegalArgumentException("Bad encoded length: " + len);
		}
		// A non-empty input is at least 4 characters long, so chars[len - 2] exists. With 8
		// characters ending in "==", the output is 8 / 4 * 3 - 2 = 4 bytes.
		int pad = len > 0 && chars[len - 1] == '=' ? (chars[len - 2] == '=' ? 2 : 1) : 0;
		byte[] out = new byte[len / 4 * 3 - pad];
		int o = 0;
		for (int i = 0; i < len; i += 4) {
			int bits = 0;
			for (int j = 0; j < 4; j++) {
				char c = chars[i + j];
				// Padding positions count as zero bits, and characters past the end of the table
				// are rejected just like those mapped to -1.
				int v = i + j >= len - pad ? 0 : c < table.length ? table[c] : -1;
				if (v < 0) {
					throw new IllegalArgumentException("Bad encoded character '" + c + "' at " + (i + j));
				}
				bits = bits << 6 | v;
			}
			// Stopping at out.length drops the bytes that only padding filled.
			for (int shift = 16; shift >= 0 && o < out.length; shift -= 8) {
				out[o++] = (byte) (bits >> shift);
			}
		}
		return out;
	}
}
