/*
 * Config node keyed by its own name, holding an ordered list of child config lines. Lookups scan
 * the children in order and match only ValueItem entries, comparing keys without regard to case.
 */
package teltabex.applib.api;

import java.util.ArrayList;
import java.util.List;

class NamedNode extends ConfigLine {
	private final String name;
	final List children = new ArrayList();

	public NamedNode(String name) {
		this.name = name;
	}

	public String getKey() {
		return name;
	}

	public void addChild(String itemName, NameCount child) {
		children.add(new ConfigLine(itemName, child));
	}

	ValueItem getChild(String itemName) {
		return getChild(itemName, 0);
	}

	ValueItem getChild(String tagName, int num) {
		int n = findIndex(tagName, num, 0);
		return n != -1 ? (ValueItem)children.get(n) :  null;
	}

	/**
	 @return -1 if not found */
	private int findIndex(String itemName, int num, int start) {
		// num picks which match to return: with ValueItem children a, B, a, findIndex("a", 1, 0)
		// skips the first match and returns 2; a zero-based num above the match count gives -1.
		for (int n = start; n < children.size(); n++) {
			ConfigLine line = (ConfigLine)children.get(n);
			if (line instanceof ValueItem && itemName.equalsIgnoreCase(line.getKey())) {
				if (num == 0) {
					return n;
				}
				num--;
			}
		}
		return -1;
	}
}
