/*
 * Top node of a layered tree, pairing a base directory with an optional host overlay and pointing
 * back to its Config. It is its own root, has no parent and reports the path "/". Copies keep the
 * same base and swap the overlay, and withConfig also swaps the owning Config.
 */
package teltabex.applib.api;

final class RootNode extends LayeredNode {

    final Config config;

    RootNode(DirNode base) {

        this(null, base, null);
    }

    RootNode(Config config) {

        this(config, new DirNode(null), null);
    }

    RootNode(Config config, DirNode base, DirNode overlay) {

        super(base, overlay);
        this.config = config;
    }

    @Override
    public Config getConfig() {

        return this.config;
    }

    @Override
    public LayeredNode getRoot() {

        return this;
    }

    @Override
    public LayeredNode getParent() {

        return null;
    }

    @Override
    public String getPath() {

        return "/";
    }

    @Override
    String toPath(String part) {

        return "/" + part;
    }

    @Override
    LayeredNode copyWithOverlay(DirNode overlay) {

        return new RootNode(this.config, this.base, overlay);
    }

    RootNode withConfig(Config config, DirNode overlay) {

        return new RootNode(config, this.base, overlay);
    }

}
