/*
 * A fixed list of servers for one program and service, keeping the Config they were resolved from.
 * Either name may be null, as in a group built from a service class alone, and toString then shows
 * it as unknown.
 */
package teltabex.applib.api;

import java.util.Arrays;

public final class ServerGroup extends ServerList {


    private final String program;


    private final String service;


    final Config config;


    public ServerGroup(Config config, String program,
                       String service, ServerInfo... servers) {

        super(servers);

        this.config = config;
        this.program = program;
        this.service = service;
    }

    public String getService() {

        return this.service;
    }

    @Override
    public String toString() {

        String programStr = this.program != null ? this.program : "unknown";
        String serviceStr = this.service != null ? this.service : "unknown";

        return "ServerGroup{program=" + programStr + ", "
                + "service=" + serviceStr + '}' + Arrays.toString(this.servers);
    }

    public Config getConfig() {

        return this.config;
    }

}
