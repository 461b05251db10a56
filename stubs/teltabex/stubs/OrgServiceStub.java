package teltabex.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import teltabex.applib.api.AbstractNode;
import teltabex.applib.api.Cursor;
import teltabex.applib.api.NullValue;
import teltabex.applib.api.ValueMap;

/**
 * Stand-in for the org service that OrgSession talks to. It keeps attributes in memory per
 * provider_id/org_id: cmd 25 stores the request's "attrs", cmd 24 (org request) and 301 (command)
 * read the names in "attrs" back as "result". Reading an org that nothing stored gives retcode 2.
 * Usage: OrgServiceStub PORT
 */
public class OrgServiceStub extends ValueTreeStub {

    private final Map<String, ValueMap> store = new ConcurrentHashMap<>();

    public OrgServiceStub(ServerSocket socket) {
        super(socket);
    }

    @Override
    protected ValueMap answer(AbstractNode request) {
        String org = request.getStringOr("org_id", "");
        String key = request.getStringOr("provider_id", "") + '/' + org;
        ValueMap attrs = request.getMap("attrs");
        switch (request.getInt("cmd")) {
        case 25:
            store.computeIfAbsent(key, k -> ValueMap.newLinked()).putAll(attrs);
            return error(0, null);
        case 24:
        case 301:
            ValueMap stored = store.get(key);
            if (stored == null && !org.isEmpty()) {
                return error(2, "unknown org: " + org);
            }
            ValueMap result = ValueMap.newLinked();
            for (Cursor c = attrs.cursor(); c.moveNext();) {
                AbstractNode v = stored == null ? null : stored.get(c.key());
                result.put(c.key(), v == null ? NullValue.NULL : v);
            }
            ValueMap reply = error(0, null);
            reply.put("result", result);
            return reply;
        default:
            return error(1, "unknown cmd: " + request.getInt("cmd"));
        }
    }

    public static void main(String[] args) throws IOException {
        new OrgServiceStub(new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())).run();
    }
}
