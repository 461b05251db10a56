package teltabex.stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import teltabex.applib.api.AbstractNode;
import teltabex.applib.api.ProtocolCodec;
import teltabex.applib.api.ValueMap;

/**
 * Base of the value-tree stand-ins: a thread per connection reads the client's 4-byte preamble,
 * then answers each request through the project's own ProtocolCodec (V1).
 */
public abstract class StubServer implements Runnable {

    private final ServerSocket socket;

    protected StubServer(ServerSocket socket) {
        this.socket = socket;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Serves in a daemon thread; for tests. */
    public StubServer start() {
        Thread t = new Thread(this, getClass().getSimpleName());
        t.setDaemon(true);
        t.start();
        return this;
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                new Thread(() -> serve(s)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (s) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            new DataInputStream(in).readFully(new byte[4]);
            ProtocolCodec codec = ProtocolCodec.createV1();
            while (true) {
                codec.write(answer(codec.read(in)), out);
            }
        } catch (EOFException e) {
            // the client went away
        } catch (IOException e) {
            System.err.println(getClass().getSimpleName() + ": " + e);
        }
    }

    protected abstract ValueMap answer(AbstractNode request) throws IOException;

    protected static ValueMap error(int code, String message) {
        ValueMap reply = ValueMap.newLinked();
        reply.put("retcode", code);
        if (message != null) {
            reply.put("errmsg", message);
        }
        return reply;
    }
}
