package teltabex.applib.api;

/**
 * The client a ServiceBinding hands out when its subclass names no client type.
 */
public class DefaultClient extends PooledClient {

	public DefaultClient(HostPool pool, Connection connection) {
		super(pool, connection);
	}
}
