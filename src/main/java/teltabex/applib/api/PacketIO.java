/*
 * Frames PacketBuffer contents on a stream. write sends the header from LengthCodec.encodeLength,
 * then the written bytes, then flushes. read clears the target buffer, takes a 4-byte header,
 * decodes it with LengthCodec.decodeLength and appends exactly that many body bytes, ready for the
 * buffer's read methods.
 */
package teltabex.applib.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//*************************************************************
/**
 * 包协议输入输出类.
 */
//*************************************************************

public class PacketIO {
	/**
	 * 发消息到网络
	 * 
	 * @param out
	 *            指定到网络的输出流
	 * @param enc
	 *            指定packetBuffer编码器
	 * @throws IOException
	 */
	public static void write(OutputStream out, PacketBuffer enc)
			throws IOException {

		out
				.write(LengthCodec.encodeLength(enc.length()));
		out.write(enc.toBytes());
		out.flush();
	}

	/**
	 * 从网络读消息到packetBuffer
	 * 
	 * @param in
	 *            网络输入流
	 * @param dec
	 *            dec PacketBuffer编码器
	 * @throws IOException
	 */
	public static void read(InputStream in, PacketBuffer dec)
			throws IOException {
		dec.reset();

		int offset = 0;
		byte[] b = new byte[4];

		// readNBytes blocks until it has 4 bytes or reaches end of stream, so 0 means the peer
		// closed before sending a header and 1 to 3 means the header was cut short.
		int l = in.readNBytes(b, 0, 4);
		if (l == 0) {
			throw new IOException("read on a closed socket!");
		} else if (l < 4) {
			throw new IOException("read Block error, can not get buf size!");
		}

		int msgSize = LengthCodec.decodeLength(b);

		byte[] temp = new byte[1024];
		// While at least 1024 bytes remain, full-array reads cannot overshoot the message; a short
		// read simply loops.
		while (msgSize - offset >= 1024) {
			l = in.read(temp);
			if (l < 0) {
				throw new IOException("read on a closed socket!");
			} else if (l > 0) {
				dec.writeBytes(temp, 0, l);
				offset += l;
			}
		}

		// Asking only for the remainder keeps the bytes of the next message in the stream.
		while (msgSize - offset > 0) {
			l = in.read(temp, 0, msgSize - offset);
			if (l < 0) {
				throw new IOException("read on a closed socket!");
			} else if (l > 0) {
				dec.writeBytes(temp, 0, l);
				offset += l;
			}
		}
	}
}
