/*
 * Frames AbstractNode records for transport around a version-specific CodecBase. A frame is an
 * optional 4-byte length, then an int flag of -1, protocol type 1, the codec version and the
 * record body, all big-endian. encode and encodeRaw build a frame in a fresh buffer. read,
 * readFromChannel and readFromBytes collect one frame, and decode checks its header before handing
 * the rest to the codec. The codec's buffer is shared state, set and cleared around each encode or
 * decode call.
 */
package teltabex.applib.api;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

public final class ProtocolCodec {
	/**
	 * Largest accepted block length; the default is 0x1ffffff, or 33,554,431 bytes.
	 */
	private int maxSize = 0x1ffffff;
	private CodecBase codec;
	private boolean autoSwitch = false;

	public static ProtocolCodec createV1() {
		return createV1WithLookup(null);
	}

	public static ProtocolCodec createV2() {
		return createV2WithLookup(null);
	}

	public static ProtocolCodec create(short version) {
		return new ProtocolCodec(version, null, false);
	}

	public static ProtocolCodec createV1WithLookup(ValueLookup lookup) {
		return new ProtocolCodec((short) 1, lookup, false);
	}

	public static ProtocolCodec createV2WithLookup(ValueLookup lookup) {
		return new ProtocolCodec((short) 2, lookup, false);
	}

	private ProtocolCodec(short version, ValueLookup lookup, boolean autoSwitch) {
		this.codec = newCodec(version, lookup);
		this.autoSwitch = autoSwitch;
	}

	public void write(AbstractNode node, OutputStream out) throws IOException {
		ByteBuffer buffer = encode(node);
		// encode returns a heap buffer starting at offset 0, so its backing array up to limit is
		// the whole frame.
		out.write(buffer.array(), 0, buffer.limit());
	}

	public AbstractNode read(InputStream in) throws IOException {
		return readFromChannel(Channels.newChannel(in));
	}

	public AbstractNode readFromChannel(ReadableByteChannel channel) throws IOException {
		// A 2048-byte array limited to the 4-byte length prefix. It is reused for the body when
		// the body fits, which avoids a second allocation.
		ByteBuffer bb = ByteBuffer.wrap(new byte[2048], 0, 4);
		if (!StreamUtil.readFully(channel, bb)) {
			if (bb.limit() == 0) {
				throw new EOFException("No data(connection closed)!");
			}
			AbstractNode.LOG.debug("Bad data received:\n" + HexDump.hexDump(bb));
			throw new EOFException("Invalid data, expecting block length!");
		}
		// The length counts the bytes after the prefix and becomes the body buffer's limit; a
		// negative value or one above maxSize is rejected before any allocation.
		int length = bb.getInt(0);
		if (isSizeExceeded(length)) {
			throw new ProtocolException(
					"Invalid data, block length(" + length + ") exceed!");
		}
		if (length > 2048) {
			bb = ByteBuffer.allocate(length);
		} else {
			bb.limit(length);
		}
		// The body read needs the buffer at position 0 with its limit equal to length; a reused
		// array overwrites the prefix bytes.
		assert (bb.position() == 0);
		assert (bb.limit() == length);
		boolean rc;
		try {
			rc = StreamUtil.readFully(channel, bb);
		}
		catch (IOException e) {
			AbstractNode.LOG.debug("Read data failed, expectedSize=" + length + ", readSize="
					+ bb.limit() + ", exception=" + e + '\n'
					+ HexDump.hexDump(bb));
			throw e;
		}
		if (!rc) {
			AbstractNode.LOG.debug("Truncated data received: expectedSize=" + length + ", readSize=" + bb.limit() + '\n' + HexDump.hexDump(bb));
			throw new EOFException("Data unexpected end");
		}
		return decode(bb);
	}

	public AbstractNode readFromBytes(byte[] buffer, int offset, int length) {
		ByteBuffer bb = ByteBuffer.wrap(buffer, offset, length);
		return decode(bb);
	}


	public AbstractNode decode(ByteBuffer bb) {
		if (AbstractNode.LOG.isTraceEnabled()) {
			AbstractNode.LOG.trace("protocolRead ENTRY (after received):\n" + HexDump.hexDump(bb.slice()));
		}
		// attachBuffer switches the buffer to big-endian before the header is read.
		codec.attachBuffer(bb);
		try {
			int flag = codec.readInt();
			short type = codec.readShort();
			short version = codec.readShort();

			// The header order is flag, type, version. Each mismatch throws
			// IllegalArgumentException, which is logged below with the position and a dump.
			if (flag != -1) {
				throw new IllegalArgumentException("Incorrect protocol-flag: " + flag);
			}
			if (type != getProtocolType()) {
				throw new IllegalArgumentException("Incorrect protocol-type: " + type);
			}
			if (version != getVersion()) {
				if (autoSwitch) {
					this.switchVersion(version);
				}
				else {
					throw new IllegalArgumentException("Incorrect protocol-version: " + version);
				}
			}
			return codec.readRecord();
		}
		catch (RuntimeException e) {
			if (AbstractNode.LOG.isDebugEnabled()) {
				AbstractNode.LOG.debug("Bad protocol data received, lastPosition=" + bb.position() + ", exception=" + e + '\n' + HexDump.hexDump(bb));
			}
			throw e;
		}
		finally {
			// Detaching in finally keeps the codec from holding the caller's buffer, whatever the
			// outcome.
			codec.releaseBuffer();
		}
	}

	public ByteBuffer encode(AbstractNode node) {
		ByteBuffer bb = encodeInternal(node, true);
		if (AbstractNode.LOG.isTraceEnabled()) {
			AbstractNode.LOG.trace("massiveWrite RETURN (before send):\n" + HexDump.hexDump(bb.slice()));
		}
		return bb;
	}

	public ByteBuffer encodeRaw(AbstractNode node) {
		ByteBuffer bb = encodeInternal(node, false);
		if (AbstractNode.LOG.isTraceEnabled()) {
			AbstractNode.LOG.trace("protocolWrite RETURN (before send):\n" + HexDump.hexDump(bb.slice()));
		}
		return bb;
	}

	private ByteBuffer encodeInternal(AbstractNode node, boolean shouldWriteLength) {
		// Only the starting capacity; writes grow the buffer as needed.
		codec.allocate(2048);
		try {
			if (shouldWriteLength) {
				codec.writeInt(0); // placeholder for finalize length
			}
			codec.writeInt(-1);
			codec.writeShort(getProtocolType());
			codec.writeShort(getVersion());
			codec.writeRecord(node);
			// Taken after the body is written, because growth may have replaced the buffer.
			ByteBuffer buff = codec.flipBuffer();
			if (shouldWriteLength) {
				// The length excludes its own 4 bytes: an 8-byte header and a 20-byte body give a
				// 32-byte frame with 28 here.
				buff.putInt(0, buff.remaining() - 4); // finalize length!
			}
			return buff;
		} finally {
			codec.releaseBuffer();
		}
	}

	public void reset() {
		switchVersion((short) 2);
	}

	public void switchVersion(short version) {
		if (getVersion() != version) {
			// The new codec keeps the lookup and any attached buffer but not the charset, which
			// switchVersionWithCharset sets afterwards.
			CodecBase newCodec = newCodec(version, codec.getLookup());
			newCodec.setBuffer(codec.getBuffer());
			codec = newCodec;
		}
	}

	public void switchVersionWithCharset(short version, String charset) {
		switchVersion(version);
		setCharset(charset);
	}

	public void setCharset(String charset) {
		if (charset != null) {
			// Called only to throw for an unknown or illegal name before anything is assigned. A
			// null name selects GB18030 for version 1 and ISO-8859-1 otherwise.
			Charset.forName(charset);
		} else if (isVersionOne()) {
			charset = "GB18030";
		} else {
			charset = "ISO-8859-1";
		}
		codec.charset = charset;
	}

	public CodecBase getCodec() {
		// The copy has no buffer, so it can be used apart from this instance's encode and decode.
		return codec.cloneCodec();
	}

	private static CodecBase newCodec(short version, ValueLookup lookup) {
		switch (version) {
		case 1:
			return new CodecV1(lookup);
		case 2:
			return new CodecV2(lookup);
		default:
			throw new IllegalArgumentException("Incorrect protocol-version: " + version);
		}
	}

	public boolean isVersionOne() {
		return getVersion() == 1;
	}

	public short getProtocolType() {
		return 1;
	}

	public short getVersion() {
		return codec.getVersion();
	}

	public String getCharset() {
		return codec.charset;
	}

	public boolean isStreaming() {
		return (codec instanceof CodecV1) && ((CodecV1) codec).isStreaming();
	}

	boolean isSizeExceeded(int size) {
		return size < 0 || size > maxSize;
	}

	public void setMaxSize(long value) {
		// Values below the default are raised to it, and negative values or those of 2^30 or more
		// become 2^30. For example, 1000 gives 0x1ffffff and 50,000,000 is kept.
		final int max = (1 << 30);
		final int def = 0x1ffffff;
		if (value >= 0 && value < max) {
			if (value <= def) {
				maxSize = def;
			} else {
				maxSize = (int) value;
			}
		} else {
			maxSize = max;
		}
	}
}
