/*
 * A "#!" header line, split by the parser into a lowercased key and an optional value.
 */
package teltabex.applib.api;

class DeclarationLine extends ConfigLine {

	String key;
	String value;

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getValue() {
		return value;
	}
}
