package teltabex.stubs;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Base of the stand-ins: accepts connections on a loopback socket and serves each in a thread.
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
                new Thread(() -> {
                    try (s) {
                        s.setTcpNoDelay(true);
                        serve(s);
                    } catch (IOException e) {
                        // the client went away
                    }
                }).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers the requests of one connection until it ends. */
    protected abstract void serve(Socket s) throws IOException;
}
