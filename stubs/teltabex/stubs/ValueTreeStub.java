package teltabex.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import teltabex.applib.api.AbstractNode;
import teltabex.applib.api.ProtocolCodec;
import teltabex.applib.api.ValueMap;

/**
 * Base of the value-tree stand-ins: reads the client's 4-byte preamble, then answers each request
 * through the project's own ProtocolCodec, in the version that its header names. A request that
 * can't be read or answered gets retcode 1 and what was wrong, and the connection goes on.
 */
public abstract class ValueTreeStub extends StubServer {

    protected ValueTreeStub(ServerSocket socket) {
        super(socket);
    }

    @Override
    protected void serve(Socket s) throws IOException {
        DataInputStream data = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        data.readFully(new byte[4]);
        while (true) {
            byte[] frame = new byte[data.readInt()];
            data.readFully(frame);
            ProtocolCodec codec = ProtocolCodec.createV1();
            ValueMap reply;
            try {
                // the header's version follows its int flag and short type
                codec = ProtocolCodec.create(ByteBuffer.wrap(frame).getShort(6));
                reply = answer(codec.readFromBytes(frame, 0, frame.length));
            } catch (RuntimeException e) {
                reply = error(1, "bad request: " + e.getMessage());
            }
            codec.write(reply, out);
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
