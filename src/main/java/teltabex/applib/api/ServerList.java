/*
 * Base for server lists, holding the array as given. copyServers returns a new array, so
 * reordering it does not affect the stored one.
 */
package teltabex.applib.api;

public abstract class ServerList {


    final ServerInfo[] servers;


    ServerList(ServerInfo... servers) {

        this.servers = servers;
    }

    public ServerInfo[] copyServers() {

        return servers.clone();
    }

    public int serverCount() {

        return this.servers.length;
    }

}
