/*
 * An entry reached by a slash-separated path below a section, whose key is that whole relative
 * path. Its section is the node it was looked up from, while getParent resolves the directory part
 * of the path: a/b/c under section s has parent s.getEntry("a/b") and path s's path plus /a/b/c.
 */
package teltabex.applib.api;

final class PathEntry extends ConfigEntry {

    final LayeredNode parent;

    final String path;

    PathEntry(LayeredNode parent, String path, ConfigValue value) {

        super(value);
        this.parent = parent;
        this.path = path;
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

        int idx = this.path.lastIndexOf('/');

        return idx == -1 ? this.parent : this.parent.getEntry(this.path.substring(0, idx));
    }

    @Override
    LayeredNode getSection() {

        return this.parent;
    }

    @Override
    String getKey() {

        return this.path;
    }

}
