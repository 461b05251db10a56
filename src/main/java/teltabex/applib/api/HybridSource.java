package teltabex.applib.api;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

/**
 * Configuration served by the main admin server: one request {cmd: "getconfig", app} over a
 * TcpConnection, answered by {retcode, files: {name: bytes}} with the bytes of each "name.cf" as
 * ISO-8859-1 text, so the loader reads each file's own encoding declaration.
 */
public class HybridSource implements ConfigSource {

	private final String host;
	private final int port;

	public HybridSource(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public Object openSource(Config config, ErrorListener listener) {
		TcpConnection connection = new TcpConnection(new InetSocketAddress(host, port));
		try {
			connection.connect();
			ValueMap request = ValueMap.newLinked();
			request.put("cmd", "getconfig");
			request.put("app", config.getName());
			connection.send(request);
			AbstractNode response = connection.receive();
			if (response.getInt("retcode") != 0) {
				throw Config.configError("Main admin server " + this + " refused: "
						+ response.getStringOr("errmsg", ""));
			}
			return response.getMap("files");
		} catch (IOException e) {
			throw Config.configError("Load from main admin server " + this + " failed: " + e);
		} finally {
			CloseUtil.closeQuietly(connection);
		}
	}

	@Override
	public Collection loadEntries(Object handle, ErrorListener listener) {
		return ((ValueMap) handle).keys();
	}

	@Override
	public byte[] getBytes(Object handle, String name) {
		String bytes = ((ValueMap) handle).getStringOr(name, null);
		return bytes == null ? null : bytes.getBytes(StandardCharsets.ISO_8859_1);
	}

	@Override
	public String toString() {
		return "hybrid:" + host + ':' + port;
	}
}
