package teltabex.applib.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

final class StreamUtil {

	private StreamUtil() {
	}

	/**
	 * Reads until the buffer's limit, then flips it: position 0, limit the bytes read. False when
	 * the channel ended first.
	 */
	static boolean readFully(ReadableByteChannel channel, ByteBuffer bb) throws IOException {
		while (bb.hasRemaining()) {
			if (channel.read(bb) < 0) {
				bb.flip();
				return false;
			}
		}
		bb.flip();
		return true;
	}

	static String readString(InputStream in, String charset) throws IOException {
		return new String(in.readAllBytes(), charset);
	}
}
