package teltabex.applib.api;

/**
 * Settings shared by the text parsers. A strict parser takes standard JSON only; a lenient one
 * also lets a comma stand before the closing bracket of an object or array.
 */
public abstract class TextParserBase {

	private boolean strict = true;

	public boolean isStrict() {
		return strict;
	}

	public void setStrict(boolean strict) {
		this.strict = strict;
	}
}
