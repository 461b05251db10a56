/*
 * Connection pool for one host of a ServiceBinding. The ObjectPool builds connections through
 * PoolFactory, which calls back into service.newConnection. getClient borrows a connection, sets
 * its protocol version and wraps it in a client made by the service; the connection must come back
 * through returnConnection.
 */
package teltabex.applib.api;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;

public class HostPool {
	final ServiceBinding service;
	private final ServerInfo host;
	final ObjectPool pool = new ObjectPool(new PoolFactory(this));

	protected HostPool(ServiceBinding service, ServerInfo host) {
		this.service = service;
		this.host = host;
	}

	public final ServiceBinding getService() {
		return service;
	}

	public final LayeredNode getConfig() {
		return getService().getServiceConfig();
	}

	public final ServerInfo getHost() {
		return host;
	}

	public final String getHostName() {
		return host.getHost();
	}

	public final ServiceClient getDefaultClient() {
		return getClient((short)0);
	}

	public final ServiceClient getClient(short version) {
		return service.newClient(this, prepareConnection(version));
	}

	/**
	 * 获取连接并设置协议版本；version为0时使用service的协议版本。
	 */
	public final Connection prepareConnection(short version) {
		Connection conn = acquireConnection();
		// An explicit version wins; with 0 the service's version is used; if both are 0 the codec
		// is left as it was.
		if (version != 0) {
			conn.getOptions().switchVersion(version);
		} else if (service.protocolVersion != 0) {
			conn.getOptions().switchVersion(service.protocolVersion);
		}
		return conn;
	}

	public final void returnConnection(Connection conn) {
		pool.returnObject(conn);
	}

	/**
	 * 获用连接，必须明确返回。
	 */
	public final Connection acquireConnection() {
		Connection conn;
		try {
			conn = (Connection)pool.borrowObject();
		} catch (RuntimeException rx) {
			throw rx;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if (conn == null) {
			throw new NoSuchElementException("No available " + service.getServerName()
					+ " client (pool is exhausted) for host=" + getHostName() + "!");
		}
		return conn;
	}

	protected InetSocketAddress getAddress() {
		return resolveAddress(host);
	}

	public static InetSocketAddress resolveAddress(ServerInfo host) {
		try {
			// The address string is resolved to IP bytes, which are paired with the configured
			// host name, so the name serves only as a label; failure becomes ConfigItemException.
			InetAddress ip_dns = InetAddress.getByAddress(host.getHost(), InetAddress.getByName(host.getAddress()).getAddress());
			return new InetSocketAddress(ip_dns, host.getPort());
		} catch (UnknownHostException x) {
			throw new ConfigItemException("Cannot resolve host [" + host.getHost() + "], IP=" + host.getAddress() + ": " + x);
		}
	}

	public String toString() {
		return '(' + getClass().getName()
				+ ", hostName=" + this.getHostName()
				+ ", service=" + this.service
				+ ')';
	}
}
