/*
 * Output stream that holds up to 16 KB of data, then sends it out in chunks whose lengths are
 * announced through beginChunk before the bytes go through writeRaw. remaining counts the bytes
 * still owed to the current announced chunk, and flush requires that count to reach zero. Any
 * RuntimeException while a chunk is being announced or written calls abort, which runs finish and
 * marks the stream closed.
 */
package teltabex.applib.api;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;

public abstract class BufferedOutput extends OutputStream {
	private final byte[] buffer = new byte[1024*16];
	private int count; //用于buffer
	private boolean closed;

	private int minLength; //reserve时的最小块长度
	/**
	 * Bytes still owed to the last beginChunk; -1 after a failed announce or write.
	 */
	private int remaining; //剩余规定长度
	private boolean autoFlush; // true延迟处理以便允许自动flush

	protected BufferedOutput() {}

	public final void flush() throws IOException {
		// flushBuffer(0) announces only what is buffered, so remaining must reach 0 here; if it
		// doesn't, the announced chunk is short and BufferUnderflowException is thrown.
		flushBuffer(0);
		if (remaining != 0) {
			throw new BufferUnderflowException();
		}
		try {
			onFlush();
		} catch (RuntimeException rx) {
			abort();
			throw rx;
		}
		afterWrite();
	}

	public final void write(int b) throws IOException {
		checkOpen();
		// A full buffer is sent with one extra byte reserved in its chunk, so the byte stored next
		// still fits inside that announced length.
		if (count >= buffer.length) {
			flushBuffer(1);
			afterWrite();
		}
		buffer[count++] = (byte)b;
	}

	/**
	 注意flush的时机：先未满，再扩充的；待确认不再扩充时才flush,此外overflow时需先写入。
	 @see java.io.OutputStream#write(byte[], int, int)
	 */
	public final void write(byte b[], int off, int len) throws IOException {
		checkOpen();
		if (len < 0) {
			throw new IndexOutOfBoundsException();
		}
		// Example: 16000 bytes buffered, write 1000 gives 17000 > 16384, so flushBuffer(1000)
		// announces a chunk of 17000, writes the 16000, leaving remaining=1000; writeChunk then
		// writes the 1000 bytes straight from b, bringing remaining to 0.
		if (count + len > buffer.length) {
			flushBuffer(len);
			writeChunk(b, off, len, 0); //直接写出，不进buffer.
			afterWrite();
		} else {
			System.arraycopy(b, off, buffer, count, len);
			count += len;
		}
	}

	private void flushBuffer(int extraLength) throws IOException {
		if (count > 0) {
			writeChunk(buffer, 0, count, extraLength);
			count = 0;
		}
	}

	private void writeChunk(byte[] b, int off, int len, int extra) throws IOException {
		assert extra >= 0;
		checkOpen();
		try {
			int remaining = this.remaining; //writeDirect会修改this.remaining，故先取值
			if (remaining > 0) {
				// The data overruns the open chunk: the first part completes it, and a new chunk
				// is announced for the rest plus extra.
				if (remaining < len) { //需进行两次write.
					writeDirect(b, off, remaining);
					reserve(len - remaining + extra);
					writeDirect(b, off + remaining, len - remaining);
				} else {
					writeDirect(b, off, len);
				}
			} else { //新chunk，这是直写方法，不送到buffer.
				reserve(len + extra);
				writeDirect(b, off, len);
			}
		} catch (RuntimeException rx) {
			abort();
			throw rx;
		}
		//不须afterWrite,当修改后不须再接受数据更多修改。
	}

	private void checkOpen() throws IOException {
		if (closed) {
			throw new IOException("Stream closed");
		}
	}

	private void reserve(int chunkLength) {
		if (chunkLength < minLength) {
			chunkLength = minLength;
		}
		// A failed beginChunk leaves remaining at -1 and aborts the stream; afterLength holds the
		// new length only once beginChunk has returned.
		int afterLength = -1;
		try {
			beginChunk(chunkLength);
			afterLength = chunkLength;
		} finally {
			minLength = 0;
			remaining = afterLength; //无异常时
			if (afterLength == -1) { //不完全的状态
				abort();
			}
		}
	}

	private void writeDirect(byte[] b, int off, int len) {
		int afterRemaining = -1;
		try {
			writeRaw(b, off, len);
			afterRemaining = remaining - len;
		} finally {
			remaining = afterRemaining; //异常时为-1
			if (afterRemaining == -1) { //不完全的状态
				abort();
			}
		}
	}

	private void afterWrite() {
		if (autoFlush && remaining == 0) {
			onFlush();
			finish();
		}
	}

	public final void close() throws IOException {
		// abort in the finally block closes the stream even when flush throws; a second close does
		// nothing.
		if (!closed) {
			try {
				flush();
			} finally {
				abort();
			}
		}
	}

	private void abort() {
		finish();
		closed = true;
	}

	protected abstract void beginChunk(int chunkLength);

	protected abstract void writeRaw(byte[] buf, int off, int len);

	protected void onFlush() {}

	protected abstract void finish();
}
