/*
 * Creates one HostPool for each server with a positive id, in an array offset by the smallest id,
 * so finding a pool by id is a subtraction. Ids with no server leave null slots. findPool returns
 * null outside the range or at such a gap, while getPool throws IndexOutOfBoundsException.
 */
package teltabex.applib.api;

/**
 按服务器id索引HostPool的服务。
 <p>同一服务下的索引范围是minId~maxId。
 */
public class IndexedService<C extends ServiceClient> extends ServiceBinding<C> {
	/** size=max-min+1, null items for undefined ID. */
	private final HostPool[] pools;
	private final int minId;

	protected IndexedService(String serviceName, ServerGroup group) {
		super(serviceName, group);

		// max==0 marks "no id yet". Ids 3, 7, 5 give min=3, max=7 and five slots, of which 0, 2
		// and 4 are filled; with no positive ids the array is empty.
		int min = 1, max = 0;
		ServerInfo[] hosts = group.copyServers();
		for (ServerInfo host : hosts) {
			int id = host.getId();
			if (id > 0) {
				if (max == 0) {
					max = id;
					min = id;
				} else {
					if (min > id) {
						min = id;
					} else if (max < id) {
						max = id;
					}
				}
			} else {
				ServiceClient.log.logWarn("Found invalid " + this.getServerName() + " id: " + id);
			}
		}

		HostPool[] pools = new HostPool[max - min + 1];
		for (ServerInfo host : hosts) {
			int n = host.getId() - min;
			// min is at least 1, so ids of 0 or less give a negative n and get no pool; a
			// duplicate id overwrites the earlier pool.
			if (n >= 0) {
				pools[n] = createPool(host);
			}
		}

		if (ServiceClient.log.isConfigEnabled()) {
			StringBuilder buf = new StringBuilder("InitPools for ")
					.append(getServerName()).append(" id: [ ");
			for (int n = 0; n < pools.length; n++) {
				if (pools[n] != null) {
					buf.append(min + n).append(' ');
				}
			}

			ServiceClient.log.logConfig(buf.append(']').append(this));
		}

		this.minId = min;
		this.pools = pools;
	}

	public final ServiceClient getClient(int id) {
		return getPool(id).getDefaultClient();
	}

	public final HostPool getPool(int id) {
		HostPool pool = findPool(id);
		if (pool == null) {
			throw new IndexOutOfBoundsException("Id: " + id
					+ ", MinId: " + this.getMinId() + ", MaxId: " + this.getMaxId() + ", " + this.getGroup());
		}
		return pool;
	}

	public final HostPool findPool(int id) {
		// With minId 3 and five slots, id 5 maps to slot 2, and ids 2 or 8 return null.
		id -= this.minId;
		if (id < 0 || id >= pools.length) {
			return null;
		}
		return pools[id];
	}

	/**相对于{@link #getPool(int)}*/
	public final int getMinId() {
		return minId;
	}

	/**相对于{@link #getPool(int)}*/
	public final int getMaxId() {
		return minId + getPoolCount() - 1;
	}

	public final int getPoolCount() {
		return pools.length;
	}
}
