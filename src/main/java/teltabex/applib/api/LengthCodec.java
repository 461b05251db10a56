package teltabex.applib.api;

/**
 * The 4-byte big-endian length that frames each PacketIO block.
 */
final class LengthCodec {

	private LengthCodec() {
	}

	static byte[] encodeLength(int length) {
		return new byte[] {(byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length};
	}

	static int decodeLength(byte[] b) {
		return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
	}
}
