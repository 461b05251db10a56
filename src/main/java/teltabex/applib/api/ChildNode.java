/*
 * Represents one directory level below a parent LayeredNode. The root is taken from the parent
 * once, at construction, and configuration is always read through that root.
 */
package teltabex.applib.api;

final class ChildNode extends LayeredNode {

	final LayeredNode parent;
	final LayeredNode root;

	ChildNode(LayeredNode parent, DirNode base, DirNode overlay) {
		super(base, overlay);
		this.parent = parent;
		this.root = parent.getRoot();
	}

	@Override
	public Config getConfig() {
		return root.getConfig();
	}

	@Override
	public LayeredNode getRoot() {
		return root;
	}

	@Override
	public LayeredNode getParent() {
		return parent;
	}

	@Override
	LayeredNode copyWithOverlay(DirNode newOverlay) {
		return new ChildNode(parent, base, newOverlay);
	}
}
