/*
 * Converts bytes to text and back through Base64Support with its own 64-character alphabet. It
 * also turns an AbstractNode into such text by writing it with a fresh V2 protocol codec, and
 * rebuilds the node by reading the decoded bytes with another fresh codec.
 */
package teltabex.applib.api;

import java.nio.ByteBuffer;

public class ByteCodec {
	/**
	 * Characters 21 to 84 of the string, exactly 64 of them, form the encoding alphabet.
	 */
	private static final char[] ALPHABET =
		"ah2^jsd$541^w&0)mwiERUjb180ne5YOorFwz72c4xIsV3a-TfSh6Dqgykv9BPmQHdlLpJGXWACZutKNM_EiR!ersa_+4qp".substring(
				21,
				85).toCharArray();
	/**
	 * Reverse lookup used by decodeBytes, indexed by character code; it must agree with ALPHABET,
	 * or decoded bytes won't match what encodeBytes wrote.
	 */
	private static final byte[] DECODE_TABLE =
		new byte[] {
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			26,
			-1,
			-1,
			5,
			3,
			17,
			24,
			19,
			8,
			31,
			16,
			4,
			38,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			-1,
			52,
			39,
			53,
			32,
			61,
			13,
			49,
			43,
			21,
			48,
			57,
			46,
			59,
			58,
			10,
			40,
			42,
			63,
			29,
			27,
			0,
			23,
			51,
			50,
			9,
			54,
			-1,
			-1,
			-1,
			-1,
			60,
			-1,
			25,
			2,
			18,
			44,
			7,
			28,
			34,
			30,
			62,
			1,
			36,
			45,
			41,
			6,
			11,
			47,
			33,
			12,
			22,
			56,
			55,
			37,
			14,
			20,
			35,
			15 };

	public static String encodeBytes(byte[] bytes) {
		return Base64Support.encode(bytes, ALPHABET).toString();
	}

	public static byte[] decodeBytes(String string) {
		return Base64Support.decode(Base64Support.toChars(string), DECODE_TABLE);
	}

	public static String encodeValue(AbstractNode value) {
		CodecBase codec = ProtocolCodec.createV2().getCodec();
		codec.writeBody(value);
		// Only the bytes between the buffer's position and limit are copied out and encoded.
		ByteBuffer buffer = codec.flipBuffer();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return encodeBytes(bytes);
	}

	public static AbstractNode decodeValue(String bytes) {
		CodecBase codec = ProtocolCodec.createV2().getCodec();
		codec.attachBuffer(ByteBuffer.wrap(decodeBytes(bytes)));
		return codec.readBody();
	}
}
