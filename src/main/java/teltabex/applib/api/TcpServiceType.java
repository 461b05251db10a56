/*
 * TCP transport: applies ServiceBinding's pool settings and builds each connection for the pool's
 * address with the configured socket timeouts.
 */
package teltabex.applib.api;

final class TcpServiceType extends ServiceType {
	TcpServiceType(String name) {
		super(name);
	}

	protected void configure(HostPool pool) {
		ServiceBinding.configurePool(pool);
	}

	protected Connection createConnection(HostPool pool) {
		TcpConnection conn = new TcpConnection(pool.getAddress());
		ServiceBinding.configureSocket(conn, pool.getConfig());
		return conn;
	}
}
