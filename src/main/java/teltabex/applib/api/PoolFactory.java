package teltabex.applib.api;

import java.io.IOException;

/**
 * Adapter from the generic pool callbacks to connection methods. The names are swapped: onStart
 * calls onRelease and onEvent calls onBorrow.
 */
class PoolFactory implements ObjectHandle {
	final HostPool owner;
	PoolFactory(HostPool owner) {
		this.owner = owner;
	}

	public Connection create() {
		return owner.service.newConnection(owner);
	}

	public void destroy(Connection conn) throws IOException {
		conn.close();
	}

	public void activate(Connection conn) {
		conn.onRelease();
	}

	public void passivate(Connection conn) {
		conn.onBorrow();
	}

	@Override
	public void onEvent(Object value) {
		passivate((Connection)value);
	}

	@Override
	public void onStart(Object value) {
		activate((Connection)value);
	}

	@Override
	public void onStop(Object value) throws IOException {
		destroy((Connection)value);
	}
	@Override
	public Object getValue() {
		return create();
	}
}
