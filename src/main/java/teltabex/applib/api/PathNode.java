/*
 * Represents a node reached by a '/'-separated path from another LayeredNode. That node serves as
 * its parent for config, root and section lookups. Its key is the whole relative path.
 */
package teltabex.applib.api;

final class PathNode extends LayeredNode {

	final LayeredNode parent;
	final String path;

	PathNode(LayeredNode parent, String path, DirNode base, DirNode overlay) {
		super(base, overlay);
		this.parent = parent;
		this.path = path;
	}

	@Override
	public Config getConfig() {
		return parent.getConfig();
	}

	@Override
	public LayeredNode getRoot() {
		return parent.getRoot();
	}

	@Override
	public LayeredNode getParent() {
		// "a/b/c" yields a fresh parent.getEntry("a/b"); a single-segment path returns the
		// originating node.
		int slash = path.lastIndexOf('/');
		if (slash == -1) {
			return parent;
		}
		return parent.getEntry(path.substring(0, slash));
	}

	@Override
	LayeredNode getSection() {
		return parent;
	}

	@Override
	String getKey() {
		return path;
	}

	@Override
	LayeredNode copyWithOverlay(DirNode newOverlay) {
		return new PathNode(parent, path, base, newOverlay);
	}
}
