package teltabex.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import teltabex.applib.api.AbstractNode;
import teltabex.applib.api.ProtocolCodec;
import teltabex.applib.api.ValueMap;

/**
 * Base of the value-tree stand-ins: reads the client's 4-byte preamble, then answers each request
 * through the project's own ProtocolCodec (V1).
 */
public abstract class ValueTreeStub extends StubServer {

    protected ValueTreeStub(ServerSocket socket) {
        super(socket);
    }

    @Override
    protected void serve(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        new DataInputStream(in).readFully(new byte[4]);
        ProtocolCodec codec = ProtocolCodec.createV1();
        while (true) {
            codec.write(answer(codec.read(in)), out);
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
