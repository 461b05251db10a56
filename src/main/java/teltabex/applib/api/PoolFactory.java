/*
 * Pool callbacks cast each pooled Object to Connection and pass it on. makeObject asks the owning
 * HostPool's service for a new connection, and destroyObject closes it. Activation and passivation
 * run the connection's onActivate and onPassivate hooks.
 */
package teltabex.applib.api;

import java.io.IOException;

/**
 * Adapter from the generic pool callbacks to connection methods.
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
		conn.onActivate();
	}

	public void passivate(Connection conn) {
		conn.onPassivate();
	}

	@Override
	public void passivateObject(Object value) {
		passivate((Connection)value);
	}

	@Override
	public void activateObject(Object value) {
		activate((Connection)value);
	}

	@Override
	public void destroyObject(Object value) throws IOException {
		destroy((Connection)value);
	}
	@Override
	public Object makeObject() {
		return create();
	}
}
