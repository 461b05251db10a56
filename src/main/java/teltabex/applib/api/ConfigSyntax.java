package teltabex.applib.api;

/**
 * Lexical rules of the .cf language: keys, backslash escapes and $(name) references.
 */
final class ConfigSyntax {

	private ConfigSyntax() {
	}

	/**
	 * A key is one or more letters, digits, '_', '-' or '.' characters.
	 */
	static boolean isValidKey(String key) {
		if (key.length() == 0) {
			return false;
		}
		for (int i = 0; i < key.length(); i++) {
			char c = key.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '-' && c != '.') {
				return false;
			}
		}
		return true;
	}

	/**
	 * The character that "\c" stands for in a value.
	 */
	static char unescape(char c) {
		switch (c) {
		case 'n':
			return '\n';
		case 'r':
			return '\r';
		case 't':
			return '\t';
		case '\\':
		case '"':
		case '\'':
		case '#':
		case '$':
			return c;
		default:
			throw new IllegalArgumentException("Invalid ESC char(" + c + ")");
		}
	}

	/**
	 * The "$(name)" text that starts at pos, or null when the '$' there does not open a
	 * reference.
	 */
	static String referenceAt(String line, int pos) {
		if (pos + 1 >= line.length() || line.charAt(pos + 1) != '(') {
			return null;
		}
		int end = line.indexOf(')', pos + 2);
		if (end == -1) {
			throw new IllegalArgumentException("Reference not closed");
		}
		String name = line.substring(pos + 2, end);
		if (!isValidKey(name)) {
			throw new IllegalArgumentException("Invalid reference key(" + name + ")");
		}
		return line.substring(pos, end + 1);
	}
}
