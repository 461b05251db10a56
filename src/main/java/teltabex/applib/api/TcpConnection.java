/*
 * Connection over a plain TCP socket that writes a fixed four-byte preamble on each new socket and
 * then exchanges AbstractNodes through the codec. When the pool hands it out again, onActivate
 * probes the idle socket with a 1 ms read. A timeout means the socket is still usable, while end
 * of stream or leftover bytes get it closed and dropped, so the next connect opens a new one.
 * idleUntil lets a recently used socket skip that probe for one second.
 */
package teltabex.applib.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 基于TCP socket的连接。
 */
public class TcpConnection extends Connection {
	private static final byte[] PREAMBLE = { 0, 0, 0x02, 0x58 };
	private byte[] preamble = PREAMBLE;
	private final InetSocketAddress address;
	private int connectTimeout;
	private int soTimeout;
	private Socket socket;
	/**
	 * Long.MAX_VALUE after a receive; onPassivate sets a one-second grace period in which onActivate
	 * skips the probe.
	 */
	private long idleUntil;

	public TcpConnection(InetSocketAddress address) {
		// Defaults: 3000 ms to connect and 15000 ms per read.
		this(address, 3000, 15000);
	}

	/**
	 * @param connectTimeout 毫秒数，0表示不超时
	 * @param soTimeout 毫秒数，0表示不超时
	 */
	public TcpConnection(InetSocketAddress address, int connectTimeout, int soTimeout) {
		// Only the constructor rejects negative values; the setters store whatever they are given.
		if (connectTimeout < 0 || soTimeout < 0) {
			throw new IllegalArgumentException();
		}
		this.address = address;
		this.connectTimeout = connectTimeout;
		this.soTimeout = soTimeout;
	}

	public void setPreamble(boolean preamble) {
		this.preamble = preamble ? PREAMBLE : null;
	}

	public void setConnectTimeout(int millis) {
		this.connectTimeout = millis;
	}

	public void setSoTimeout(int millis) {
		this.soTimeout = millis;
	}

	private void openSocket() throws IOException {
		Socket s = new Socket();
		// socket is assigned only after connect and the preamble succeed; a partly opened socket
		// is closed and the error rethrown.
		try {
			s.connect(address, connectTimeout);
			s.setTcpNoDelay(true);
			s.setSoTimeout(soTimeout);
			if (preamble != null) {
				s.getOutputStream().write(preamble);
			}
		} catch (IOException e) {
			CloseUtil.closeQuietly(s);
			throw e;
		}
		socket = s;
	}

	public void close() throws IOException {
		if (socket != null) {
			try {
				socket.close();
			} finally {
				socket = null;
			}
		}
	}

	@Override
	protected void connect() throws IOException {
		// Always replaces any current socket with a new one.
		CloseUtil.closeQuietly(this);
		openSocket();
	}

	@Override
	protected void reconnect() throws IOException {
		// Keeps an open socket and opens one only if none exists or it was closed.
		if (socket == null || socket.isClosed()) {
			openSocket();
		}
	}

	@Override
	protected void onActivate() {
		if (socket == null) {
			return;
		} else if (socket.isClosed()) {
			ServiceClient.log.logInfo("Socket closed: " + address);
			socket = null;
			return;
		}
		// Set after a probe or a passivate following a receive; while it is in the future the
		// socket is trusted without reading.
		if (System.currentTimeMillis() < idleUntil) {
			return;
		}
		try {
			try {
				// With a 1 ms timeout, a healthy idle socket throws SocketTimeoutException, which
				// is the success path.
				socket.setSoTimeout(1);
				if (socket.getInputStream().read() == -1) {
					ServiceClient.log.logInfo("Reset by peer: " + address);
				} else {
					ServiceClient.log.logWarn("Unconsumed data on: " + address);
				}
			} catch (SocketTimeoutException x) {
				// The normal read timeout is restored before the socket is used again.
				socket.setSoTimeout(this.soTimeout);
				idleUntil = System.currentTimeMillis() + 1000;
				return; //ok
			}
		} catch (IOException x) {
			//不做标准处理，由下次用时报错
			ServiceClient.log.logWarn("Error encountered while checking socket " + this.address + ", " + x, x);
		}
		//进入此处，说明socket不可用
		try {
			socket.close();
		} catch (IOException x) {
			ServiceClient.log.logWarn("Error encountered while closing socket " + this.address + ", " + x, x);
			// The finally block still clears socket on this early return, so a socket that failed
			// to close is dropped too.
			return;
		} finally {
			socket = null;
		}
	}

	@Override
	protected void onPassivate() {
		// Only a receive sets Long.MAX_VALUE, so a grace period starts only when the connection
		// was read from since the last check.
		if (idleUntil == Long.MAX_VALUE && socket != null) {
			idleUntil = System.currentTimeMillis() + 1000;
		}
	}

	@Override
	protected void send(AbstractNode data) throws IOException {
		getOptions().write(data, getOutputStream());
	}

	@Override
	protected AbstractNode receive() throws IOException {
		AbstractNode data = getOptions().read(getInputStream());
		// Marks the socket as just used, which onPassivate turns into a one-second grace period.
		idleUntil = Long.MAX_VALUE;
		return data;
	}

	@Override
	protected InputStream getInputStream() throws IOException {
		ensureConnected();
		return socket.getInputStream();
	}

	@Override
	protected OutputStream getOutputStream() throws IOException {
		ensureConnected();
		return socket.getOutputStream();
	}

	protected void ensureConnected() {
		// Signals with IllegalStateException rather than IOException; PooledClient catches both as
		// Exception.
		if (socket == null) {
			throw new IllegalStateException("Socket is not connected");
		}
	}

	/**只作显示用*/
	public String toString() {
		return "TCPClient:" + address;
	}

	public InetSocketAddress getAddress() {
		return address;
	}
}
