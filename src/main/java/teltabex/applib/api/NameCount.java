/*
 * Plain pair of a name and a count, stored as a child line by NamedNode.
 */
package teltabex.applib.api;

class NameCount {
	String name;
	int count;

	public NameCount(String name, int count) {
		this.name = name;
		this.count = count;
	}
}
