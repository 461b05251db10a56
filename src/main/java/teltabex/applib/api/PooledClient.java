/*
 * Client that holds one Connection until close, then returns it to its HostPool, or closes it when
 * there is no pool. connect, send and receive catch failures: they store a negative result code,
 * report the error, and return false or null instead of throwing. connected records whether this
 * client has opened or reopened the connection's socket; that socket is closed before the
 * connection goes back to the pool.
 */
package teltabex.applib.api;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * 自动释放连接给pool的客户端。
 *
 */
public abstract class PooledClient extends ServiceClient implements Closeable {
	protected final HostPool pool;
	/** 只在关闭时放回pool. */
	protected Connection connection;
	private boolean connected;

	protected PooledClient(HostPool pool, Connection connection) {
		if (connection == null) {
			throw new IllegalArgumentException("impl is null");
		}
		this.connection = connection;
		this.pool = pool;
	}

	protected void finalize() throws Throwable {
		// A client garbage-collected without close still gives back its connection, and a warning
		// is logged.
		if (connection != null) {
			ServiceClient.log.logWarn("Finalizer closing unclosed client: " + this);
			this.close();
		}
		super.finalize();
	}

	public String toString() {
		return '(' + this.getClass().getName()
				+ (pool != null ? ", host=" + pool.getHostName() : "")
				+ (connection != null ? ", impl=" + connection : ", (closed)")
				+ ')';
	}

	@Override
	public InetSocketAddress getAddress() {
		if (this.connection instanceof TcpConnection) {
			return ((TcpConnection)this.connection).getAddress();
		} else if (this.pool != null) {
			return this.pool.getAddress();
		}
		return null;
	}

	/**
	 有pool时把连接放回pool(已连接过则先关闭)，否则关闭连接。
	 */
	public void close() {
		// Once connection is null, later calls to close do nothing and ensureOpen fails.
		if (connection == null) {//return-once
			return;
		}
		if (pool != null) {
			if (connected) {
				CloseUtil.closeQuietly(connection);
				connected = false;
			}
			pool.returnConnection(connection);
			connection = null;
		} else {
			CloseUtil.closeQuietly(connection);
			connection = null;
		}
	}

	void ensureOpen() {
		if (connection == null) {
			throw new IllegalStateException("Client was closed!");
		}
	}

	/**
	 * 建立连接，失败时记录结果并返回false。
	 */
	protected final boolean connect() {
		ensureOpen();
		try {
			// The first connect reuses a socket that is already open and only opens one if needed;
			// later calls, or calls after markDisconnected resets the flag, go through connect,
			// which for TCP closes and reopens the socket.
			if (connected) {
				connection.connect();
			} else {
				connection.reconnect();
				connected = true;
			}
			return true;
		} catch (Exception x) {
			handleError("Connect", x);
			return false;
		}
	}

	public final void markDisconnected() {
		this.connected = false;
	}

	protected final boolean send(AbstractNode data) {
		ensureOpen();
		if (ServiceClient.log.isDebugEnabled()) {
			ServiceClient.log.debug("Try send to " + connection + "[V" + connection.getOptions().getVersion() + "]: " + data.toDebugString());
		}
		try {
			connection.send(data);
			return true;
		} catch (Exception x) {
			handleError("Send", x);
			return false;
		}
	}

	protected final AbstractNode receive() {
		ensureOpen();
		AbstractNode data;
		try {
			data = connection.receive();
		} catch (Exception x) {
			handleError("Receive", x);
			return null;
		}

		if (ServiceClient.log.isDebugEnabled()) {
			ServiceClient.log.debug("Received from " + connection + "[V" + connection.getOptions().getVersion() + "]: " + data.toDebugString());
		}
		return data;
	}

	protected final void handleError(String op, Exception x) {
		reportFailure(op, connection, x);
		reportError(x);
	}

	void reportFailure(String op, Connection connection, Exception x) {
		int code;
		// Codes: -2 for a connect failure, -3 for a connect timeout, -4 for a send or receive
		// failure, -5 for a send or receive timeout.
		if (op.equals("Connect")) {
			code = x instanceof SocketTimeoutException ? -3 : -2;
		} else {
			code = x instanceof SocketTimeoutException ? -5 : -4;
		}
		setResult(code, op + " failed on " + connection + ": " + x, null);
	}

	protected final boolean connectAndSend(AbstractNode data) {
		// Short-circuits: nothing is sent if connect fails, and that failure is already recorded.
		return connect() && send(data);
	}

	public final ProtocolCodec getOptions() {
		ensureOpen();
		return this.connection.getOptions();
	}
}
