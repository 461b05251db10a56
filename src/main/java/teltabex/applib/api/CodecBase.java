/*
 * Holds a growable big-endian ByteBuffer and gives subclasses primitive, string and UTF-16 reads
 * and writes on it, leaving the record layout to readBody and writeBody. Every writer calls
 * ensureCapacity first, which may swap in a larger buffer, so callers must take the result from
 * flipBuffer or getBuffer rather than keep an earlier reference. Reads consume from the current
 * position. attachBuffer and releaseBuffer bracket a decode, and cloneCodec gives a copy that
 * shares lookup and charset but starts with no buffer.
 */
package teltabex.applib.api;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class CodecBase implements Cloneable {
	protected ValueLookup lookup;
	private ByteBuffer buffer;
	/**
	 * Package-visible so ProtocolCodec can set it directly.
	 */
	String charset;

	CodecBase(ValueLookup lookup, String charset) {
		this.lookup = lookup;
		this.charset = charset;
	}
	
	ValueLookup getLookup() {
		return lookup;
	}

	void setBuffer(ByteBuffer b) {
		buffer = b;
	}

	ByteBuffer getBuffer() {
		return buffer;
	}

	void allocate(int capacity) {
		buffer = ByteBuffer.allocate(capacity);
	}

	public void attachBuffer(ByteBuffer b) {
		// Changes the order of the passed buffer itself, so all multi-byte reads and writes here
		// use big-endian order.
		if (b.order() == ByteOrder.LITTLE_ENDIAN) {
			b.order(ByteOrder.BIG_ENDIAN);
		}
		buffer = b;
	}

	public void releaseBuffer() {
		buffer = null;
	}

	CodecBase cloneCodec() {
		try {
			CodecBase c = (CodecBase) super.clone();
			// A shallow clone would otherwise share the same buffer and position with the
			// original.
			c.buffer = null;
			return c;
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	protected AbstractNode readRecord() {
		return readBody();
	}

	protected void writeRecord(AbstractNode object) {
		writeBody(object);
	}

	public ByteBuffer flipBuffer() {
		buffer.flip();
		return buffer;
	}

	public abstract short getVersion();

	public abstract AbstractNode readBody();

	public abstract void writeBody(AbstractNode object);

	/**
	 * Growth is measured against limit, not capacity, and the new size is the larger of double the
	 * capacity and the bytes needed. Example: capacity 2048, position 2046 and extra 4 need 2050,
	 * so a 4096-byte buffer receives the 2046 bytes written so far.
	 */
	private void ensureCapacity(int extra) {
		if (buffer == null) {
			buffer = ByteBuffer.allocate(Math.max(extra, 256));
			return;
		}
		final int r = buffer.position() + extra;
		if (buffer.limit() < r) {
			final int c = Math.max(buffer.capacity() * 2, r);
			ByteBuffer nb = ByteBuffer.allocate(c);
			// Flipping limits the copy to the bytes written so far, and put leaves the new buffer
			// positioned right after them.
			buffer.flip();
			nb.put(buffer);
			buffer = nb;
		}
	}

	public final byte readByte() {
		return buffer.get();
	}

	public final short readShort() {
		return buffer.getShort();
	}

	public final char readChar() {
		return buffer.getChar();
	}

	public final int readInt() {
		return buffer.getInt();
	}

	public final long readLong() {
		return buffer.getLong();
	}

	public final double readDouble() {
		return buffer.getDouble();
	}

	public final void writeByte(byte b) {
		ensureCapacity(1);
		buffer.put(b);
	}

	public final void writeShort(short b) {
		ensureCapacity(2);
		buffer.putShort(b);
	}

	public final void writeChar(char c) {
		ensureCapacity(2);
		buffer.putChar(c);
	}

	public final void writeInt(int i) {
		ensureCapacity(4);
		buffer.putInt(i);
	}

	public final void writeLong(long l) {
		ensureCapacity(8);
		buffer.putLong(l);
	}

	public final void writeDouble(double d) {
		ensureCapacity(8);
		buffer.putDouble(d);
	}

	/**
	 * Returns a view of the next l bytes and moves this buffer past them. A negative length throws
	 * IllegalArgumentException, and fewer than l remaining throws BufferUnderflowException without
	 * moving.
	 */
	protected ByteBuffer sliceBuffer(int l) {
		if (l < 0) {
			throw new IllegalArgumentException();
		}
		ByteBuffer bb = buffer.duplicate();
		int lim = bb.position() + l;
		if (lim > bb.limit()) {
			throw new BufferUnderflowException();
		}
		bb.limit(lim);
		buffer.position(lim);
		return bb;
	}

	protected void writeBuffer(ByteBuffer bb) {
		ensureCapacity(bb.remaining());
		buffer.put(bb);
	}

	protected String readString(int l) {
		ByteBuffer bb = sliceBuffer(l);
		char s[] = new char[l];
		for (int i = 0; i < l; ++i) {
			// Masking maps each byte to a char from 0 to 255, one char per byte.
			s[i] = (char) (0xff & bb.get());
		}
		return new String(s);
	}

	/**
	 * Each char keeps only its low 8 bits, mirroring readString.
	 */
	protected void writeString(String s) {
		final int len = s.length();
		ensureCapacity(len);
		ByteBuffer bb = buffer;
		for (int i = 0; i < len; ++i) {
			bb.put((byte) s.charAt(i));
		}
	}

	protected String readUtf16(int l) {
		// The two-byte marker picks the byte order: 0xfffe, the value writeUtf16 writes, selects
		// big-endian and 0xfeff selects little-endian. l counts the chars after the marker.
		final char magic = readChar();
		if (magic == 0xfffe) {
			return readUtf16BE(l);
		}
		else if (magic == 0xfeff) {
			return readUtf16LE(l);
		}
		else {
			throw new RuntimeException("Bad UTF16 encoding!");
		}
	}
	
	protected void writeUtf16(String s) {
		final int len = s.length() * 2;
		ensureCapacity(len + 2);
		writeChar((char)0xfffe);
		// The char view writes from the current position without moving this buffer, so the
		// position is advanced by hand next.
		buffer.asCharBuffer().put(s);
		buffer.position(buffer.position() + len);
	}

	protected String readUtf16BE(int l) {
		return sliceBuffer(l * 2).asCharBuffer().toString();
	}

	protected String readUtf16LE(int l) {
		return sliceBuffer(l * 2).order(ByteOrder.LITTLE_ENDIAN).asCharBuffer().toString();
	}

	protected void writeUtf16BE(String s) {
		final int len = s.length() * 2;
		ensureCapacity(len);
		buffer.asCharBuffer().put(s);
		buffer.position(buffer.position() + len);
	}

	protected void writeUtf16LE(String s) {
		final int len = s.length() * 2;
		ensureCapacity(len);
		// The duplicate keeps the shared buffer big-endian while the view writes little-endian.
		buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).asCharBuffer().put(s);
		buffer.position(buffer.position() + len);
	}
}
