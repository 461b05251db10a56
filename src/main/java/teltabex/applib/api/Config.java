/*
 * Holds one named configuration tree rooted at a directory, and answers path lookups, host views
 * and server discovery over it. The root pairs a base tree with an optional host overlay.
 * withHostOrFail clones this object and gives the copy a root with another overlay, so every host
 * view shares the base tree, source and directory. Server lookup runs getServers, then
 * listHostsFor, then matchesHost over the /hosts section, and builds one ServerInfo per matching
 * host through a host-specific copy. Program group definitions are parsed from
 * /global/ProgramGroup on first use and cached until reload replaces the tree.
 */
package teltabex.applib.api;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

public class Config implements Cloneable {

    static final ApiLogger LOG = ApiLogFactory.getLogger("com.teltabex.base.conf");

    /**
     * Source the tree is reloaded from; when it is null, reload returns without doing anything.
     */
    ConfigSource source;

    /**
     * Revision of the last tree swapped in by reload; volatile so readers on other threads see the
     * new value.
     */
    volatile long revision;

    /**
     * Replaced as a whole by reload and withHostOrFail; volatile so a reader always gets one
     * complete root reference.
     */
    private volatile RootNode root;

    private final String name;

    private final File dir;

    /**
     * Starts with an empty base directory and no overlay, so a new config is global until a host
     * is chosen or reload fills it.
     */
    Config(ConfigSource source, String name, File dir) {

        this.root = new RootNode(this);
        this.source = source;
        this.name = name;
        this.dir = dir;
    }

    public String getName() {

        return this.name;
    }

    public File getDir() {

        return this.dir;
    }

    public File getConfDir() {

        return resolveFile("conf");
    }

    public File resolveFile(String relativePath) {

        return new File(this.dir, relativePath);
    }


    public LayeredNode getRoot() {

        return this.root;
    }

    public String getHostName() {

        // The host name is the name of the overlay directory; null means the global view.
        DirNode overlay = this.root.overlay;

        return overlay != null ? overlay.getName() : null;
    }

    public boolean isGlobal() {

        return this.root.overlay == null;
    }

    public String getHostId() {

        // The path is relative to the root and uses the config name in lower case, so a config
        // named Core reads core/Default/hostid; an entry without a value gives null.
        return getStringOr(this.name.toLowerCase() + "/Default/hostid", null);
    }

    static RuntimeException configError(String message) {

        throw new ConfigItemException(message);
    }

    /**
     * Strict form: an unknown host throws a ConfigItemException.
     */
    public Config withHost(String host) {

        return withHostOrFail(host, true);
    }

    public Config withHostOrFail(String host, boolean strict) {

        String hostName = getHostName();

        // Asking for the current host, or for null on a global config, returns this same instance
        // without copying.
        if (Objects.equals(host, hostName)) {

            return this;
        }

        DirNode overlay = null;

        if (host != null) {

            // Host entries live under /hosts, and the overlay used is that entry's base directory.
            LayeredNode entry = getHosts().getChild(host);

            if (entry != null) {

                overlay = entry.base;
            } else if (strict) {

                throw configError("Host not defined: " + host);
            } else {

                // In lenient mode an unknown host only logs a warning and falls through with a
                // null overlay, which yields a global view.
                LOG.logWarn("Host not defined: " + host);
            }
        }

        try {

            // The shallow clone shares source, name, dir, revision and the cached program groups.
            // Only root is replaced, and it is bound to the copy so nodes report the copy as their
            // config.
            Config copy = (Config) clone();

            copy.root = this.root.withConfig(copy, overlay);

            return copy;
        } catch (CloneNotSupportedException ex) {

            // Config implements Cloneable, so clone does not throw here.
            throw new AssertionError(ex);
        }
    }

    public void reload() {

        ConfigSource source = this.source;

        if (source == null) {

            return;
        }

        ConfigLoader loader = new ConfigLoader();

        Config res = loader.load(source, this.name, this.dir, getHostName());

        // The current host overlay is kept across reloads, and the cached program groups are
        // dropped so they are rebuilt from the new tree; the lock keeps a running
        // loadProgramGroups from caching groups of the old tree.
        synchronized (this) {
            // The root is rebuilt around this instance because the loaded root belongs to the
            // temporary Config res.
            this.root = new RootNode(this, res.root.base, res.root.overlay);
            this.revision = res.revision;
            this.programGroups = null;
        }
    }

    public boolean hasNode(String path) {

        return findNode(path, true) != null;
    }

    /**
     * Resolves through getVirtualEntry. getSection uses getEntry and findNode uses findEntry, and
     * all three pick the root and strip the leading slash in the same way.
     */
    public LayeredNode getNode(String path) {

        return rootFor(path).getVirtualEntry(relativePath(path));
    }

    public LayeredNode getSection(String path) {

        return rootFor(path).getEntry(relativePath(path));
    }

    public LayeredNode getHosts() {

        return getSection("/hosts");
    }

    public LayeredNode getHost(String path) {

        return getHosts().getVirtualEntry(path);
    }

    /**
     * hasNode treats a null result from findEntry with noError true as absence.
     */
    public LayeredNode findNode(String path, boolean noError) {

        LayeredNode root = rootFor(path);

        return root.findEntry(relativePath(path), noError);
    }

    private LayeredNode rootFor(String path) {

        // A leading slash reads from the tree root through asRootNode(); otherwise paths resolve
        // against this root.
        return path.startsWith("/") ? this.root.asRootNode() : this.root;
    }

    /**
     * Strips only one leading slash: "/hosts" becomes "hosts", and "//x" becomes "/x".
     */
    private String relativePath(String path) {

        return path.startsWith("/") ? path.substring(1) : path;
    }

    public ConfigEntry getValueNode(String path) {

        return rootFor(path).getResource(relativePath(path));
    }

    public String getString(String path) {

        return getValueNode(path).getString();
    }

    public String getStringOr(String path, String defaultValue) {

        return getValueNode(path).getStringOr(defaultValue);
    }

    static final Set ALL_GROUPS = Collections.singleton("@all");

    /**
     * Here type is the program filter and service is the service name; null turns off either
     * filter. Each ServerInfo is built from a host copy, so relative keys such as IP resolve
     * against that host's overlay.
     */
    public ServerInfo[] getServers(String type, String service, String idKey, String weightKey) {

        List serverList = new ArrayList();
        String[] hosts = listHostsFor(type, service);

        for (String host : hosts) {

            // withHost is strict and throws if the name is not found under /hosts.
            Config config = withHost(host);

            ServerInfo serverInfo = config.buildServer(service, idKey, weightKey);

            serverList.add(serverInfo);
        }

        return (ServerInfo[]) serverList.toArray(new ServerInfo[serverList.size()]);
    }

    private ServerInfo buildServer(String service, String idKey, String weightKey) {

        ServerInfo serverInfo = new ServerInfo();

        serverInfo.host = getHostName();
        // A global copy has no host and gets the loopback address. A host copy reads its IP entry,
        // which must exist or getString throws.
        serverInfo.address = serverInfo.host == null ? "127.0.0.1" : getString("IP");

        if (idKey != null) {

            serverInfo.setId(getValueNode(idKey));
        }

        if (weightKey != null) {

            serverInfo.setWeight(getValueNode(weightKey));
        }

        if (service != null) {

            // The port is read from services/<service>/port, resolved against the host copy's
            // root.
            LayeredNode serviceSection = getSection("services/" + service);

            try {

                serverInfo.port = serviceSection.getResource("port").getInt();
            } catch (Exception ex) {

                // the port stays unset when it is missing or invalid
            }
        }

        return serverInfo;
    }

    /**
     * Throws instead of returning null. The message separates the default-service case, where
     * serviceClass is empty, from a named class.
     */
    public String findServiceName(String program, String serviceClass) {

        String serviceName = findServiceNameOrNull(program, serviceClass);

        if (serviceName == null) {

            if (serviceClass.length() == 0) {

                throw configError("Could not find default service for program: " + program);
            } else {

                throw configError("Could not find service with class: " + serviceClass + " for program: " + program);
            }
        }

        return serviceName;
    }

    /**
     * ServiceList is a comma list whose items are either a bare name or class:name. For "a,
     * web:b", class "WEB" returns "b" because the class is compared ignoring case, and class ""
     * returns "a", the first bare item. A missing ServiceList reads as empty and gives null.
     */
    public String findServiceNameOrNull(String program, String serviceClass) {

        String services = getStringOr("/programs/" + program + "/ServiceList", "");

        StringTokenizer tk = new StringTokenizer(services, ",");

        while (tk.hasMoreTokens()) {

            String service = tk.nextToken().trim();

            int pos = service.indexOf(':');

            if (pos == -1) {

                if (serviceClass.length() == 0) {

                    return service;
                }

                continue;
            }

            if (service.substring(0, pos).trim().equalsIgnoreCase(serviceClass)) {

                return service.substring(pos + 1).trim();
            }
        }

        return null;
    }

    private String[] listHostsFor(String program, String serviceClass) {

        if (program != null) {

            // Both filters are lowercased because parseGroupSet stores program names in lower case
            // and serviceMatches lowercases the list items.
            program = program.toLowerCase();
        }

        if (serviceClass != null) {

            serviceClass = serviceClass.toLowerCase();
        }

        List matched = new ArrayList();

        LayeredNode hosts = getHosts();

        List hostList = hosts.listDirectories();

        for (LayeredNode host : (List<LayeredNode>) hostList) {

            if (matchesHost(host, program, serviceClass)) {

                matched.add(host.getName());
            }
        }

        return (String[]) matched.toArray(new String[matched.size()]);
    }

    /**
     * A host without a ProgramsList never matches, even when both filters are null.
     */
    private boolean matchesHost(LayeredNode host, String program, String serviceClass) {

        String hostName = host.getName();

        String programsValue = host.getResource("ProgramsList").getStringOr(null);

        if (programsValue == null) {

            return false;
        }

        Set programGroups = parseGroupSet(programsValue, hostName);

        // An @all host accepts any program. With both filters set, that program's own ServiceList
        // must still offer the service.
        if (programGroups == ALL_GROUPS) {

            return program == null
                    || serviceClass == null
                    || serviceMatches(program, serviceClass);
        }

        if (program != null) {

            if (programGroups.contains(program)) {

                return serviceClass == null
                        || serviceMatches(program, serviceClass);
            }

            return false;
        }

        // With only a service filter, the host matches if any listed program's ServiceList offers
        // the service.
        if (serviceClass != null) {

            for (String prog : (Set<String>) programGroups) {

                if (serviceMatches(prog, serviceClass)) {

                    return true;
                }
            }

            return false;
        }

        // With no filters, every host that has a ProgramsList matches.
        return true;
    }

    /**
     * An item matches when it equals the lowercased service or ends with ":" plus it. For service
     * "b", both "b" and "web:b" match, but "b:web" does not.
     */
    private boolean serviceMatches(String program, String serviceClass) {

        String serviceList = getStringOr("/programs/" + program + "/ServiceList", "");

        StringTokenizer tk = new StringTokenizer(serviceList, ",");

        while (tk.hasMoreTokens()) {

            String entry = tk.nextToken().trim().toLowerCase();

            if (entry.equals(serviceClass) || entry.endsWith(":" + serviceClass)) {

                return true;
            }
        }

        return false;
    }

    public ServerGroup getServerGroup(String serviceClass, String idKey, String weightKey) {

        // null check
        serviceClass.getClass();

        // No program filter is used, so the group holds every @all host plus each host listing a
        // program whose ServiceList offers the class.
        return new ServerGroup(this, null, serviceClass,
                getServers(null, serviceClass, idKey, weightKey));
    }

    public ServerGroup getServerGroupFor(String program, String serviceClass, String idKey, String weightKey) {

        return getServerGroupWith(program, serviceClass, null, idKey, weightKey);
    }

    /**
     * Without an explicit serviceName, the program's ServiceList must map the class or
     * findServiceName throws. With one, the program's mapping wins when the program exists and
     * maps the class; otherwise the given name is used.
     */
    public ServerGroup getServerGroupWith(String program, String serviceClass,
                                          String serviceName, String idKey, String weightKey) {

        String mappedServiceName = null;

        if (serviceName == null) {

            mappedServiceName = findServiceName(program, serviceClass);
        } else {

            if (hasNode("/programs/" + program)) {

                mappedServiceName = findServiceNameOrNull(program, serviceClass);
            }

            if (mappedServiceName == null) {

                mappedServiceName = serviceName;
            }
        }

        // Hosts are filtered by program and by the mapped name, and ports are read from
        // services/<mapped name>.
        ServerInfo[] servers = getServers(program, mappedServiceName, idKey, weightKey);

        return new ServerGroup(this, program, mappedServiceName, servers);
    }

    private Set parseGroupSet(String value, String hostName) {

        Map groups = loadProgramGroups();

        Set hosts = new HashSet();

        StringTokenizer tokenizer = new StringTokenizer(value, ",");

        while (tokenizer.hasMoreTokens()) {

            String token = tokenizer.nextToken().trim();

            if (!token.startsWith("@")) {

                hosts.add(token.toLowerCase());
            } else if (token.equals("@all")) {

                return ALL_GROUPS;
            } else {

                Set group = (Set) groups.get(token.substring(1).toLowerCase());

                if (group == null) {

                    LOG.logWarn("ProgramGroup reference " + token
                            + " in " + hostName + ":ProgramList is undefined!");
                } else {

                    hosts.addAll(group);
                }
            }
        }

        return hosts;
    }

    private static Random random = new Random();

    /**
     * Maps lower-case group names to member sets. It is null until first use and is reset by
     * reload under the same lock.
     */
    private Map programGroups;

    /**
     * Synchronized so only one thread builds the cache and so a reload cannot interleave with a
     * build.
     */
    private synchronized Map loadProgramGroups() {

        if (this.programGroups != null) {

            return this.programGroups;
        }

        Map groups = new HashMap();

        // A missing section gives an empty map, which is cached like any other result.
        LayeredNode section = findNode("/global/ProgramGroup", true);

        if (section != null) {

            List entries = section.listFiles();

            for (ConfigEntry entry : (List< ConfigEntry>) entries) {

                String groupName = entry.getName();

                String groupValue = entry.getString();

                Set groupSet = new HashSet();

                StringTokenizer tk = new StringTokenizer(groupValue, ",");

                while (tk.hasMoreTokens()) {

                    String item = tk.nextToken().trim();

                    // A reference resolves only to a group already built, that is, one earlier in
                    // listFiles order. A group defined later raises a forward-reference error, and
                    // an unknown group raises a not-found error.
                    if (item.startsWith("@")) {

                        String groupRef = item.substring(1).toLowerCase();

                        Set referenced = (Set) groups.get(groupRef);

                        if (referenced == null) {

                            if (section.hasEntry(groupRef)) {

                                throw configError("Illegal forward reference " + item
                                        + " in ProgramGroup: " + groupName);
                            }

                            throw configError("Reference " + item
                                    + " not found in ProgramGroup: " + groupName);
                        }

                        groupSet.addAll(referenced);
                    } else {

                        groupSet.add(item.toLowerCase());
                    }
                }

                // Names that differ only in case share a key, so the later group replaces the
                // earlier one.
                groups.put(groupName.toLowerCase(), groupSet);
            }
        }

        this.programGroups = groups;

        return groups;
    }

    /**
     * Compares services/<class>/ServerService with value, ignoring case. A mismatch throws an item
     * error naming the entry's full path, and a missing entry throws a missing-item error from
     * getString.
     */
    public void checkServerService(String serviceClass, String value) {

        ConfigEntry service = getValueNode("services/" + serviceClass + "/ServerService");

        String serverService = service.getString();

        if (!serverService.equalsIgnoreCase(value)) {

            throw service.error("The server service for client service " + serviceClass
                    + " should be: " + value + ", but has value: " + serverService);
        }
    }

}
