/*
 * Parses JSON text by recursive descent over one string and one shared cursor, pos. load sets
 * both. readMap or readTable checks the opening bracket and then checks that only whitespace
 * follows the value. readValue picks the object, array, string, literal or number reader by the
 * first character, and each reader leaves pos just past what it consumed. The strict flag of the
 * settings decides whether a trailing comma before a closing bracket is accepted.
 */
package teltabex.applib.api;

/**
 * Reads JSON text into value nodes: objects as maps, arrays as tables, integers as int or long by
 * size, other numbers as double. A malformed text is an IllegalArgumentException naming the
 * position.
 */
public class TextReader {

	private final TextParserBase settings;
	private String text;
	private int pos;

	public TextReader(TextParserBase settings) {
		this.settings = settings;
	}

	/**
	 * load must be called before readMap or readTable. Because pos is reset here, one reader can
	 * be reused for another text.
	 */
	public TextReader load(String text) {
		this.text = text;
		this.pos = 0;
		return this;
	}

	public ValueMap readMap() {
		return (ValueMap) readWhole('{');
	}

	public LookupTable readTable() {
		return (LookupTable) readWhole('[');
	}

	private AbstractNode readWhole(char open) {
		skipBlanks();
		if (peek() != open) {
			throw error("'" + open + "' expected");
		}
		AbstractNode node = readValue();
		skipBlanks();
		if (pos < text.length()) {
			throw error("unexpected text after the value");
		}
		return node;
	}

	private AbstractNode readValue() {
		skipBlanks();
		char c = peek();
		switch (c) {
		case '{':
			return readObject();
		case '[':
			return readArray();
		case '"':
			return TextValue.of(readString());
		case 't':
			return readWord("true", BooleanValue.TRUE);
		case 'f':
			return readWord("false", BooleanValue.FALSE);
		case 'n':
			return readWord("null", NullValue.NULL);
		default:
			if (c == '-' || (c >= '0' && c <= '9')) {
				return readNumber();
			}
			throw error("value expected");
		}
	}

	private ValueMap readObject() {
		ValueMap map = ValueMap.newLinked();
		pos++;
		if (closes('}')) {
			return map;
		}
		do {
			skipBlanks();
			// Only a lenient parser reaches this break after a comma, so {"a":1,} is accepted. A
			// strict parser goes on and fails with "key expected".
			if (peek() == '}' && !settings.isStrict()) {
				break;
			}
			if (peek() != '"') {
				throw error("key expected");
			}
			String key = readString();
			skipBlanks();
			expect(':');
			map.put(key, readValue());
			skipBlanks();
		} while (next(','));
		expect('}');
		return map;
	}

	private LookupTable readArray() {
		LookupTable table = new LookupTable();
		pos++;
		if (closes(']')) {
			return table;
		}
		do {
			skipBlanks();
			if (peek() == ']' && !settings.isStrict()) {
				break;
			}
			table.add(readValue());
			skipBlanks();
		} while (next(','));
		expect(']');
		return table;
	}

	private String readString() {
		StringBuilder sb = new StringBuilder();
		pos++;
		while (true) {
			if (pos >= text.length()) {
				throw error("unterminated string");
			}
			char c = text.charAt(pos++);
			if (c == '"') {
				return sb.toString();
			} else if (c != '\\') {
				sb.append(c);
				continue;
			}
			// A backslash at the very end of the text yields 0, which falls to the default case
			// and is reported as a bad escape.
			char e = pos < text.length() ? text.charAt(pos++) : 0;
			switch (e) {
			case '"': case '\\': case '/': sb.append(e); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'u':
				try {
					sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
				} catch (RuntimeException ex) {
					throw error("bad \\u escape");
				}
				pos += 4;
				break;
			default:
				// Steps back so that the error position points at the escape character.
				pos--;
				throw error("bad escape");
			}
		}
	}

	private AbstractNode readNumber() {
		int start = pos;
		boolean decimal = false;
		// Takes the widest run of number characters, so a run like 1-2 is accepted here and only
		// rejected by the parse below.
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
			decimal |= ".eE".indexOf(text.charAt(pos)) >= 0;
			pos++;
		}
		String s = text.substring(start, pos);
		try {
			if (!decimal) {
				try {
					long l = Long.parseLong(s);
					// For example, 42 fits an int and becomes IntValue, while 3000000000 does not
					// fit and becomes LongValue.
					return l == (int) l ? new IntValue((int) l) : new LongValue(l);
				} catch (NumberFormatException e) {
					// beyond the long range: read as a double, below
				}
			}
			return new DoubleValue(Double.parseDouble(s));
		} catch (NumberFormatException e) {
			// Moves the cursor back so that the error names the position where the number starts.
			pos = start;
			throw error("bad number '" + s + "'");
		}
	}

	private AbstractNode readWord(String word, AbstractNode value) {
		if (!text.startsWith(word, pos)) {
			throw error("value expected");
		}
		pos += word.length();
		return value;
	}

	private boolean closes(char close) {
		skipBlanks();
		return next(close);
	}

	private boolean next(char c) {
		if (pos < text.length() && text.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!next(c)) {
			throw error("'" + c + "' expected");
		}
	}

	private char peek() {
		if (pos >= text.length()) {
			throw error("unexpected end of text");
		}
		return text.charAt(pos);
	}

	private void skipBlanks() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException(message + " at position " + pos);
	}
}
