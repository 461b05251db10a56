/*
 * Base line kept from a configuration file, with raw text and source location. Blank and comment
 * lines use it directly, with a null key and value.
 */
package teltabex.applib.api;

class ConfigLine {

	NameCount location;

	String rawText;

	ConfigLine() {
	}

	ConfigLine(String rawText, NameCount location) {
		this.location = location;
		this.rawText = rawText;
	}

	public String getKey() {
		return null;
	}

	public String getValue() {
		return null;
	}

	String getSourceName() {
		return location != null ? location.name : null;
	}

	/**
	 * -1 when no location was recorded.
	 */
	int getLineNumber() {
		return location != null ? location.count : -1;
	}
}
