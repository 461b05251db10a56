/*
 * Base for nodes that report their path in the configuration tree and, for messages, a path
 * prefixed with the host name.
 */
package teltabex.applib.api;

public abstract class ConfigNode implements NodeView {

    public abstract Config getConfig();

    public abstract LayeredNode getRoot();

    public abstract LayeredNode getParent();

    LayeredNode getSection() {

        return getParent();
    }

    String getKey() {

        return getName();
    }

    /**
     * Walks up through getSection until reaching the node whose section is null, prepending each
     * key. Entry b in section a under the root gives /a/b.
     */
    public String getPath() {

        String path = "";

        LayeredNode parent = getSection();

        while (parent.getSection() != null) {

            path = '/' + parent.getKey() + path;
            parent = parent.getSection();
        }

        return path + '/' + getKey();
    }

    final String getFullPath() {

        Config config = getConfig();

        String path = getPath();

        // A host view gives host:path, such as web1:/a/b, and a global view gives the plain path.
        return config == null || config.getHostName() == null
                ? path : config.getHostName() + ':' + path;
    }

}
