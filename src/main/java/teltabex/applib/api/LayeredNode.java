/*
 * Presents a directory tree as two stacked layers, a base DirNode and an optional overlay DirNode,
 * merged by name. Listings, child lookups and path lookups walk both layers in parallel. An
 * overlay item replaces a base item of the same name, overlay-only items are appended, and a
 * directory found only in the overlay is wrapped with that directory as its base. Subclasses
 * supply the parent, root and config links and build copies through copyWithOverlay.
 */
package teltabex.applib.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class LayeredNode extends ConfigNode implements NodeView {

	final DirNode base;
	/**
	 * Null means there is no second layer; base is read without a null check.
	 */
	final DirNode overlay;

	protected LayeredNode(DirNode base, DirNode overlay) {
		this.base = base;
		this.overlay = overlay;
	}

    @Override
    public final String getName() {
        return base.getName();
    }

	/**
	 * The base count is only an initial capacity; overlay-only entries can make the list longer.
	 */
	public List listFiles() {
		List list = new ArrayList(base.entryCount());
		collectFiles(list);
		return list;
	}

	public List listDirectories() {
		List list = new ArrayList(base.directoryCount());
		collectDirectories(list);
		return list;
	}

	/**
	 * Keeps base order, swaps in any same-named overlay entry, then appends the overlay entries
	 * that base lacks.
	 */
	public void collectFiles(List out) {
		for (ConfigValue baseEntry : (Collection<ConfigValue>) base.listEntries()) {
			ConfigValue chosen = baseEntry;
			if (overlay != null) {
				ConfigValue o = overlay.getEntry(baseEntry.getName());
				if (o != null) {
					chosen = o;
				}
			}
			out.add(new RootEntry(this, chosen));
		}
		if (overlay != null) {
			for (ConfigValue oe : (Collection<ConfigValue>) overlay.listEntries()) {
				if (!base.hasEntry(oe.getName())) {
					out.add(new RootEntry(this, oe));
				}
			}
		}
	}

	/**
	 * Each base directory is paired with the same-named overlay directory, or null. An
	 * overlay-only directory becomes a ChildNode whose base is that directory and whose overlay is
	 * null.
	 */
	public void collectDirectories(List out) {
		for (DirNode baseDir : (Collection<DirNode>) base.listDirectories()) {
			DirNode overlayDir = (overlay != null)
				? overlay.getDirectory(baseDir.getName()) : null;
			out.add(new ChildNode(this, baseDir, overlayDir));
		}
		if (overlay != null) {
			for (DirNode od : (Collection<DirNode>) overlay.listDirectories()) {
				if (!base.hasDirectory(od.getName())) {
					out.add(new ChildNode(this, od, null));
				}
			}
		}
	}

	public boolean hasEntry(String name) {
		return base.hasEntry(name) || (overlay != null && overlay.hasEntry(name));
	}

	/**
	 * Returns null when neither layer has the directory.
	 */
	public LayeredNode getChild(String name) {
		DirNode baseDir = base.getDirectory(name);
		DirNode overlayDir = null;
		if (overlay != null) {
			if (baseDir == null) {
				baseDir = overlay.getDirectory(name);
			} else {
				overlayDir = overlay.getDirectory(name);
			}
		}
		return baseDir != null
			? new ChildNode(this, baseDir, overlayDir) : null;
	}

	public LayeredNode getEntry(String path) {
		return resolveEntry(path, false, false);
	}

	public LayeredNode findEntry(String path, boolean noError) {
		return resolveEntry(path, noError, false);
	}

	public LayeredNode getVirtualEntry(String path) {
		return resolveEntry(path, false, true);
	}

	/**
	 * Resolves a '/'-separated directory path in both layers the same way getChild does. With
	 * noError a missing path gives null. With virtual it gives a PathNode over a new empty DirNode
	 * named after the last segment ("a/b/c" gives "c"), with no overlay, since both lookups
	 * failed. Otherwise it throws missingSection with the full path.
	 */
	private LayeredNode resolveEntry(String path, boolean noError, boolean virtual) {
		DirNode baseNode = findNode(base, path);
		DirNode overlayNode = null;
		if (overlay != null) {
			if (baseNode == null) {
				baseNode = findNode(overlay, path);
			} else {
				overlayNode = findNode(overlay, path);
			}
		}
		if (baseNode != null) {
			return new PathNode(this, path, baseNode, overlayNode);
		}
		if (noError) {
			return null;
		}
		if (virtual) {
			int slash = path.lastIndexOf('/');
			String key = slash == -1 ? path : path.substring(slash + 1);
			return new PathNode(this, path, new DirNode(key), overlayNode);
		}
		throw ConfigItemException.missingSection(toPath(path));
	}

	/**
	 * Walks both layers segment by segment; a layer that lacks a directory stays null for the rest
	 * of the path. The local base shadows the field. The overlay entry wins, and when neither
	 * layer holds the key a ConfigValue with a null value is used rather than null.
	 */
	public ConfigEntry getResource(String path) {
		DirNode ov = this.overlay;
		DirNode base = this.base;
		int segStart = 0;
		int slash;
		while ((slash = path.indexOf('/', segStart)) != -1) {
			String seg = path.substring(segStart, slash);
			if (ov != null) {
				ov = ov.getDirectory(seg);
			}
			if (base != null) {
				base = base.getDirectory(seg);
			}
			segStart = slash + 1;
		}
		String key = path.substring(segStart);
		ConfigValue entry = null;
		if (ov != null) {
			entry = ov.getEntry(key);
		}
		if (entry == null && base != null) {
			entry = base.getEntry(key);
		}
		if (entry == null) {
			entry = new ConfigValue(key, null);
		}
		return new PathEntry(this, path, entry);
	}

	String toPath(String extra) {
		return getPath() + '/' + extra;
	}

	private static DirNode findNode(DirNode node, String path) {
		return (DirNode) lookup(node, path, false);
	}

	/**
	 * For "a/b" it descends into directory "a", then returns directory or entry "b"; a missing
	 * intermediate directory gives null.
	 */
	private static Object lookup(DirNode node, String path, boolean entry) {
		int start = 0;
		int slash;
		while ((slash = path.indexOf('/', start)) != -1) {
			node = node.getDirectory(path.substring(start, slash));
			if (node == null) {
				return null;
			}
			start = slash + 1;
		}
		return entry
			? node.getEntry(path.substring(start))
			: node.getDirectory(path.substring(start));
	}

	/**
	 * The same node seen without its overlay; returns this when there is no overlay.
	 */
	public final LayeredNode asRootNode() {
		return withOverlay(null);
	}

	/**
	 * Returns this when the overlay is the same instance, so no copy is made.
	 */
	final LayeredNode withOverlay(DirNode newOverlay) {
		if (this.overlay == newOverlay) {
			return this;
		}
		return copyWithOverlay(newOverlay);
	}

	abstract LayeredNode copyWithOverlay(DirNode newOverlay);
}
