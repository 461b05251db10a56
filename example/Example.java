/*
 * Runs the library end to end. It loads the "demo" configuration from the example directory and
 * drives an OrgSession from the org service's server group through a store and a read-back. It
 * then uses a SocketApiClient on the configured API host and port to create a user, read its
 * attributes, delete it and check it is gone. Last, it round-trips a struct holding an array
 * through VarUtils' encode and decode. Each client is closed in a finally block, so a failing call
 * still releases it.
 */
import java.io.File;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import cn.bralefen.utils.VarUtils;
import teltabex.applib.api.APIContext;
import teltabex.applib.api.Config;
import teltabex.applib.api.ConfigLoader;
import teltabex.applib.api.LocalConfigSource;
import teltabex.applib.api.OrgSession;
import teltabex.applib.api.ServerGroup;
import teltabex.applib.api.ServiceBinding;
import teltabex.applib.api.SocketApiClient;
import teltabex.applib.api.ValueMap;

/**
 * A caller of the library, run against the stand-ins: java -cp target/classes example/Example.java
 */
public class Example {

    /**
     * Binds the service name "orgsvc" to the server group found in the configuration.
     */
    static class OrgService extends ServiceBinding<OrgSession> {
        OrgService(ServerGroup group) {
            super("orgsvc", group);
        }
    }

    public static void main(String[] args) throws Exception {
        Config config = new ConfigLoader().load(new LocalConfigSource(), "demo", new File("example"), "@local");
        System.out.println("host: " + config.getHostName() + ", IP " + config.getString("IP"));

        ServerGroup group = config.getServerGroupFor("demoprog", "org", "id", null);
        System.out.println("org service: " + group);
        // The cast to OrgSession is what lets the rest of the try block call session commands on
        // the client.
        OrgSession session = (OrgSession) new OrgService(group).getClient();
        try {
            ValueMap store = OrgSession.newCommand(25);
            store.put("org_id", "acme");
            store.add("attrs", ValueMap.single("quota", "500"));
            System.out.println("store: " + session.run(store) + ", code " + session.getCode());
            session.setProviderOrg(null, "acme");
            System.out.println("read back: " + session.executeList(ValueMap.of("quota")));
        } finally {
            session.close();
        }

        // Host and port come from the same configuration as the org service, so the example runs
        // only where the demo configuration defines both keys.
        String apiHost = config.getString("demo/Default/ApiServerHost");
        int apiPort = config.getValueNode("demo/Default/ApiServerPort").getInt();
        SocketApiClient api = new SocketApiClient(new Socket(apiHost, apiPort));
        try {
            System.out.println("createUser: " + api.createUser(null, "acme", "bob@acme.com", "nick=Bob&cos_id=1"));
            // The attributes to read are named in form text with empty values.
            APIContext attrs = api.getAttrs("bob@acme.com", "nick=&cos_id=");
            System.out.println("getAttrs: " + attrs.getResult());
            System.out.println("deleteUser: " + api.deleteUser("bob@acme.com"));
            // Asking again after the delete shows whether the delete took effect.
            System.out.println("userExist after delete: " + api.userExist("bob@acme.com"));
        } finally {
            api.close();
        }

        Map struct = VarUtils.createStruct();
        List list = VarUtils.createArray();
        list.add("one");
        // The array mixes a string and an integer, and the struct holds non-ASCII text, so the
        // printed round trip shows how each kind comes back.
        list.add(2);
        struct.put("list", list);
        struct.put("name", "中文");
        String encoded = VarUtils.encodeCoremailData(struct);
        System.out.println("VarUtils: " + encoded + " -> " + VarUtils.decodeCoremailData(encoded));
    }
}
