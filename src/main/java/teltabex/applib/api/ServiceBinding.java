/*
 * Ties a service name to a ServerGroup and hands out clients over a lazily created HostPool for
 * one selected host. The server's Type setting picks a ServiceType, which configures each pool and
 * creates its connections. newClient then wraps each borrowed connection in the client class taken
 * from the subclass's generic argument. The protocol version is read once from ProtocolVersion,
 * and upgradeProtocol can raise it to 2 for connections prepared afterwards.
 */
package teltabex.applib.api;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * Binds a service to its servers; a subclass names the client type C that getClient hands out,
 * e.g. class X extends ServiceBinding<OrgSession>.
 */
public class ServiceBinding<C extends ServiceClient> {
	protected volatile HostPool pool;

	protected final String serviceName;
	protected final ServerGroup group;
	/** 由upgradeProtocol修改 */
	protected short protocolVersion;

	protected ServiceBinding(String serviceName, ServerGroup group) {
		// getClass throws NullPointerException for a null name before any other work.
		serviceName.getClass(); //npe
		if (group.getService() == null) {
			throw new IllegalArgumentException("No service for server group: " + group);
		}
		if (group.serverCount() > 0) {
			// The server-side check runs only when the group has servers and a services/<name>
			// node exists.
			if (group.getConfig().hasNode("services/" + serviceName)) {
				group.getConfig().checkServerService(serviceName, group.getService());
			}
		}

		this.serviceName = serviceName;
		this.group = group;
		//只在构造时查一次
		this.protocolVersion = (short)getServiceConfig().getResource("ProtocolVersion").getIntInRangeOr(0, 2, 0);
	}

	public Config getConfig() {
		return group.getConfig();
	}

	public ServerGroup getGroup() {
		return group;
	}

	/**
	 * Keyed by the client-side service name; HostPool.getConfig returns this node, so pool and
	 * socket settings come from here.
	 */
	public LayeredNode getServiceConfig() {
		return getConfig().getNode("/services/" + serviceName);
	}

	/**
	 * Keyed by the group's server name; the Type setting is read from here.
	 */
	public LayeredNode getServerConfig() {
		return getConfig().getNode("/services/" + getServerName());
	}

	/** service name/entry */
	public String getServiceName() {
		return serviceName;
	}

	/** @return server name,非空 */
	public String getServerName() {
		return group.getService();
	}

	/**
	 * 获取一个新的默认client用于操作指定服务，client须在使用完及时关闭
	 * 用return pool.getDefaultClient()。
	 * <p>允许多次调用，各返回不同client(实际使用由connection pool来管理).
	 */
	public ServiceClient getClient() {
		return getPool().getDefaultClient();
	}

	public HostPool getPool() {
		// Double-checked locking: volatile makes a pool built by one thread visible to all others,
		// and the lock ensures concurrent first callers build only one pool.
		if (pool == null) {
			synchronized(this) {
				if (pool == null) {
					pool = createPool(getCurrentHost());
				}
			}
		}
		return pool;
	}

	/** pool未创建时返回selectHost(getGroup())，否则返回pool的host */
	public ServerInfo getCurrentHost() {
		return pool == null ? selectHost(getGroup()) : pool.getHost();
	}

	/**
	 * 选一个默认Host：优先id为1的host，否则用第一个。
	 */
	public static ServerInfo selectHost(ServerGroup group) {
		ServerInfo[] hosts = group.copyServers();
		if (hosts.length == 0) {
			throw new NoSuchElementException("No server for service " + group.getService());
		}
		ServerInfo host = hosts[0];
		// With hosts of ids 3 and 1, id 1 is chosen; if no host has id 1, hosts[0] is used.
		for (ServerInfo t : hosts) {
			if (t.hasId() && t.getId() == 1) {
				host = t;
				break;
			}
		}
		return host;
	}

	public HostPool createPool(ServerInfo host) {
		HostPool hostPool = newPool(host);
		getServiceType().configure(hostPool);
		return hostPool;
	}

	protected HostPool newPool(ServerInfo host) {
		return new HostPool(this, host);
	}

	/**
	 * 被HostPool调，创建连接。
	 */
	protected Connection newConnection(HostPool hostPool) {
		return getServiceType().createConnection(hostPool);
	}

	protected ServiceType getServiceType() {
		ConfigEntry res = getServerConfig().getResource("Type");
		// An unset Type means TCP; fromName upper-cases, so "tcp" matches too.
		String type = res.getStringOr("TCP");
		try {
			ServiceType ret = ServiceType.fromName(type);
			// An unknown name throws inside the try and is wrapped by res.error; a known but
			// rejected type falls through to the error below.
			if (isTypeSupported(ret)) {
				return ret;
			}
		} catch (Exception e) {
			throw res.error(e);
		}
		throw res.error("Unsupport type: " + type + " for " + getServerName());
	}

	/** 子类可用于自身支持的以过滤 */
	protected boolean isTypeSupported(ServiceType type) {
		return true;
	}

	/** 可被扩展以提供不同client 
	 @param conn e.g. from pool */
	protected ServiceClient newClient(HostPool pool, Connection conn) {
		Class<?> claz = getClass();
		try {
			// Walks the generic superclasses and uses the first ServiceClient type argument, which
			// must have a (HostPool, Connection) constructor, e.g. class X extends Base<MyClient>.
			while (claz != null) {
				// Each step looks at the generic superclass. For class X extends
				// IndexedService<MyClient>, the first step finds MyClient and builds it; a type
				// variable such as C is not a Class and is skipped.
				Type superType = claz.getGenericSuperclass();
				if (superType instanceof ParameterizedType) {
					// The raw type becomes the next class to inspect, so the walk climbs only
					// while superclasses are parameterized.
					claz = (Class<?>)((ParameterizedType)superType).getRawType();
				} else {
					break;
				}
				for (Type pt : ((ParameterizedType)superType).getActualTypeArguments()) {
					if (pt instanceof Class) {
						Class<?> ct = (Class<?>)pt;
						if (ServiceClient.class.isAssignableFrom(ct)) {
							Constructor<?> ctor;
							try { 
								// A public constructor is tried first; a non-public one is made
								// accessible.
								ctor = ct.getConstructor(HostPool.class, Connection.class);
							} catch(NoSuchMethodException x) {
								ctor = ct.getDeclaredConstructor(HostPool.class, Connection.class);
								ctor.setAccessible(true);
							}
							return (ServiceClient)ctor.newInstance(pool, conn);
						}
					}
				}
			}
		} catch(Exception x) {
			throw new IllegalStateException("Can not create the client of " + getClass().getName(), x);
		}
		// Reached when no ServiceClient type argument exists.
		return new DefaultClient(pool, conn);
	}

	public void upgradeProtocol() {
		// Affects only connections later prepared with version 0.
		protocolVersion = 2;
	}

	@Override
	public String toString() {
		return '{' + getClass().getName()
				+ ", clientServiceName=" + getServiceName()
				+ ", serverServiceName=" + getServerName()
				+ ", serverType=" + getServiceType()
				+ ", hosts=" + Arrays.toString(group.copyServers())
				+ '}';
	}

	static void configurePool(HostPool hostPool) {
		LayeredNode config = hostPool.getConfig();
		// maxconnection defaults to 3; -1 is turned into 0 before it reaches the pool as both max
		// active and max idle.
		int maxconn = config.getResource("maxconnection").getIntInRangeExcept(1, Integer.MAX_VALUE, 3, -1);
		int poolTo = config.getResource("PoolTimeout").getIntInRangeOr(-1, Integer.MAX_VALUE, 3);
		if (maxconn == -1) {
			maxconn = 0;
		}
		hostPool.pool.setMaxActive(maxconn);
		hostPool.pool.setMaxIdle(maxconn);
		// PoolTimeout is in seconds, 3 by default; any negative value becomes -1.
		hostPool.pool.setMaxWait(poolTo < 0 ? -1 : (poolTo * 1000));
	}

	public static void configureSocket(TcpConnection conn, LayeredNode config) {
		// ConnectTimeout defaults to 3 s, CommTimeout to 15 s, and TransferSizeLimit to 0.
		int connTo = config.getResource("ConnectTimeout").getIntInRangeOr(-1, Integer.MAX_VALUE, 3);
		int soTo = config.getResource("CommTimeout").getIntInRangeOr(0, Integer.MAX_VALUE, 15);
		long sizeLimit = config.getResource("TransferSizeLimit").getLong(0L);
		// Through toMillis, ConnectTimeout -1 becomes 0, which TcpConnection treats as no timeout,
		// while CommTimeout 0 becomes a 1-second read timeout.
		conn.setConnectTimeout(toMillis(connTo));
		conn.setSoTimeout(toMillis(soTo));
		conn.getOptions().setMaxSize(sizeLimit);
	}

	/** 秒转毫秒：负数->0, 0和1->1000, 溢出->0 */
	private static int toMillis(int seconds) {
		if (seconds < 0) {
			return 0;
		} else if (seconds <= 1) {
			return 1000;
		}
		// A product beyond the int range, e.g. 3000000 seconds, gives 0.
		long ret = seconds * 1000L;
		return ret > Integer.MAX_VALUE ? 0 : (int) ret;
	}
}
