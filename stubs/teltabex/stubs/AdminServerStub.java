package teltabex.stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import teltabex.applib.api.AbstractNode;
import teltabex.applib.api.TextValue;
import teltabex.applib.api.ValueMap;

/**
 * Stand-in for the main admin server that hybrid configuration loads from: it serves the .cf
 * files of one folder. Request {cmd: "getconfig"} gets {retcode: 0, files: {name: bytes}}, the
 * bytes sent as ISO-8859-1 text. Usage: AdminServerStub PORT CONF_DIR
 */
public class AdminServerStub extends ValueTreeStub {

    private final File confDir;

    public AdminServerStub(ServerSocket socket, File confDir) {
        super(socket);
        this.confDir = confDir;
    }

    @Override
    protected ValueMap answer(AbstractNode request) throws IOException {
        String cmd = request.getStringOr("cmd", "");
        if (!cmd.equals("getconfig")) {
            return error(1, "unknown cmd: " + cmd);
        }
        ValueMap files = ValueMap.newLinked();
        File[] list = confDir.listFiles((dir, name) -> name.endsWith(".cf"));
        for (File f : list == null ? new File[0] : list) {
            String name = f.getName().substring(0, f.getName().length() - 3);
            files.put(name, TextValue.ofBuffer(ByteBuffer.wrap(Files.readAllBytes(f.toPath())), "ISO-8859-1"));
        }
        ValueMap reply = error(0, null);
        reply.put("files", files);
        return reply;
    }

    public static void main(String[] args) throws IOException {
        ServerSocket socket = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        new AdminServerStub(socket, new File(args[1])).run();
    }
}
