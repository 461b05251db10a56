/*
 * An entry directly inside a node; both its section and its parent are that node, and its key is
 * the entry's own name.
 */
package teltabex.applib.api;

final class RootEntry extends ConfigEntry {

    final LayeredNode parent;

    RootEntry(LayeredNode parent, ConfigValue value) {

        super(value);
        this.parent = parent;
    }

    @Override
    public Config getConfig() {

        return this.parent.getConfig();
    }

    @Override
    public LayeredNode getRoot() {

        return this.parent.getRoot();
    }

    @Override
    public LayeredNode getParent() {

        return this.parent;
    }

}
