/*
 * Base transport that sends and receives AbstractNode messages over its streams through a
 * ProtocolCodec that starts at version one. HostPool can switch the codec to another version. The
 * pool hooks and connect/reconnect are no-ops by default, for subclasses to override.
 */
package teltabex.applib.api;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 可发送/接收数据的绑定类。
 *
 */
public abstract class Connection implements Closeable {
	private ProtocolCodec options = ProtocolCodec.createV1();

	protected void onActivate() {}

	protected void onPassivate() {}

	@Override
	public abstract void close() throws IOException;

	protected void connect() throws IOException {}

	protected void reconnect() throws IOException {}

	protected abstract void send(AbstractNode node) throws IOException;

	protected abstract AbstractNode receive() throws IOException;

	protected abstract InputStream getInputStream() throws IOException;
	protected abstract OutputStream getOutputStream() throws IOException;

	/**
	 * True only while the codec still reports version one.
	 */
	public final boolean isEnabled() {
		return getOptions().isVersionOne();
	}

	public ProtocolCodec getOptions() {
		return options;
	}
}
