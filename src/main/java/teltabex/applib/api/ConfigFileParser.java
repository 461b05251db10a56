/*
 * Parses an INI-like configuration text into header declaration lines and an ordered list of named
 * sections that hold value items, blank lines and comments. Loading from a file or from bytes
 * makes two passes: a probe read as ISO-8859-1 that only looks for an "#! encoding" declaration,
 * then a full read in that encoding. The full read runs readSections, which calls readDeclarations
 * and then splits the rest into sections with parseSection and parseItem. Problems go to an
 * ErrorListener; with the default ReportingErrorHandler, error() ends the parse by throwing and
 * warn() only logs. Each load rebuilds lines and sections.
 */
package teltabex.applib.api;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

class ConfigFileParser {

	/**
	 * Header lines seen before the first non-comment line: blanks, comments and DeclarationLines.
	 * Each readDeclarations call clears it first.
	 */
	private List lines = new ArrayList();
	/**
	 * NamedNode sections in file order; addSection keeps their keys unique, ignoring case.
	 */
	List sections = new ArrayList();
	private final String name;
	/**
	 * True when the loaded text's last character is CR or LF; each load method sets it at the end.
	 */
	private boolean endsWithNewline = false;
	/**
	 * May be null; getHandler then installs a ReportingErrorHandler on first use.
	 */
	private ErrorListener handler;

	ConfigFileParser(String name, ErrorListener handler) {
		this.name = name;
		this.handler = handler;
	}

	public String getSourceName() {
		return name;
	}

	public boolean containsSection(String key) {
		return getSection(key) != null;
	}

	/**
	 * Refuses a key that already exists, ignoring case, and returns false so the caller can report
	 * the duplicate.
	 */
	public boolean addSection(NamedNode section) {
		if (!containsSection(section.getKey())) {
			sections.add(section);
			return true;
		}
		return false;
	}

	/**
	 * A null key must stop here, because compareToIgnoreCase(null) in indexOfSection would throw.
	 */
	public NamedNode getSection(String key) {
		if (key == null) {
			return null;
		}
		int idx = indexOfSection(key);
		return idx != -1 ? (NamedNode) sections.get(idx) : null;
	}

	/**
	 * A linear, case-insensitive scan, so "Main" and "main" find the same section; returns -1 when
	 * absent.
	 */
	public int indexOfSection(String key) {
		for (int i = 0; i < sections.size(); i++) {
			if (((NamedNode) sections.get(i)).getKey().compareToIgnoreCase(key) == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Drops "." segments, and StringTokenizer skips empty ones, so "/a//./b/" becomes "a/b". Any
	 * other segment that ConfigSyntax.isValidKey rejects makes the result null; a key with no kept
	 * segments gives "".
	 */
	private static String normalizeSectionName(String sectionKey) {
		StringTokenizer parts = new StringTokenizer(sectionKey, "/");
		String key = "";
		while (parts.hasMoreTokens()) {
			String part = parts.nextToken();
			if (part.equals(".")) {
				continue;
			}
			if (ConfigSyntax.isValidKey(part)) {
				key = key + "/" + part;
				continue;
			}
			return null;
		}
		// Strips the leading '/' that the loop puts before the first part.
		if (key.length() > 0) {
			key = key.substring(1);
		}
		return key;
	}

	/**
	 * Falls back to GBK when no encoding declaration was read.
	 */
	public String getEncoding() {
		String value = getDeclaration("encoding");
		return value != null ? value : "GBK";
	}

	/**
	 * readDeclarations stores keys lowercased, so only a lowercase key can match. A key seen twice
	 * returns its first value.
	 */
	String getDeclaration(String key) {
		for (Iterator it = lines.iterator(); it.hasNext();) {
			ConfigLine line = (ConfigLine) it.next();
			if (line instanceof DeclarationLine && key.equals(line.getKey())) {
				return line.getValue();
			}
		}
		return null;
	}

	private NameCount locationAt(int lineNumber) {
		return new NameCount(name, lineNumber);
	}

	/**
	 * Blank lines and comments go to lines; "#!" lines become DeclarationLines only until the
	 * first ordinary "#" comment, after which they count as plain comments. Returns the first line
	 * that is neither blank nor a comment, unstored and left for readSections, or null at end of
	 * input. With encodingOnly set it returns right after the encoding declaration, which is all
	 * the probe pass needs.
	 */
	String readDeclarations(LineNumberReader reader, boolean encodingOnly) throws IOException {
		lines.clear();
		String line;
		boolean hasContent = false;
		while ((line = readNextLine(reader)) != null) {
			String trimmed = line.trim();
			NameCount location = locationAt(reader.getLineNumber());
			if (trimmed.length() == 0) {
				lines.add(new ConfigLine(line, location));
				continue;
			}
			if (!trimmed.startsWith("#")) {
				return line;
			}
			if (!hasContent) {
				if (!trimmed.startsWith("#!")) {
					hasContent = true;
					lines.add(new ConfigLine(line, location));
					continue;
				}
				// "#! encoding UTF-8" gives key "encoding" and value "UTF-8"; the split limit of 2
				// keeps any further blanks inside the value.
				String content = trimmed.substring(2).trim();
				String[] parts = content.split("\\s+", 2);
				DeclarationLine declaration = new DeclarationLine();
				declaration.rawText = line;
				declaration.location = location;
				declaration.key = parts[0].toLowerCase();
				declaration.value = parts.length > 1 ? parts[1] : null;
				// A repeated key is reported but still stored.
				if (getDeclaration(declaration.key) != null) {
					error("duplicate declaration key (" + declaration.key + ')',
						reader.getLineNumber(), trimmed);
				}
				lines.add(declaration);
				if (encodingOnly && "encoding".equals(declaration.key)) {
					return null;
				}
				continue;
			}
			lines.add(new ConfigLine(line, location));
		}
		return null;
	}

	private void readSections(LineNumberReader reader) throws IOException {
		String firstLine = readDeclarations(reader, false);
		sections.clear();
		if (firstLine == null) {
			return;
		}
		int pos = skipBlanks(firstLine, 0);
		NamedNode current = parseSection(firstLine, pos, reader.getLineNumber());
		// Content before any section header is reported, then parsed as an item under a section
		// with an empty key, so the line is kept.
		if (current == null) {
			error("Line not in section", reader.getLineNumber(), firstLine);
			current = new NamedNode("");
			current.children.add(parseItem(reader, firstLine, pos));
		}
		// The first section skips the duplicate check because sections was just cleared.
		sections.add(current);

		String line;
		while ((line = readNextLine(reader)) != null) {
			pos = skipBlanks(line, 0);
			// Blank and comment lines are attached to the current section so the text layout is
			// kept.
			if (pos == line.length() || isCommentAt(line, pos)) {
				current.addChild(line, locationAt(reader.getLineNumber()));
				continue;
			}
			NamedNode section = parseSection(line, pos, reader.getLineNumber());
			if (section != null) {
				// On a duplicate the new node still becomes current, so the items that follow
				// attach to a node that is not in sections.
				if (!addSection(section)) {
					error("duplicate section key(" + section.getKey() + ")",
						reader.getLineNumber(), line);
				}
				current = section;
				continue;
			}
			ValueItem item = parseItem(reader, line, pos);
			current.children.add(item);
		}
	}

	/**
	 * Returns null when there is no '[' at pos, so the caller parses the line as an item. A
	 * missing ']' is reported and the rest of the line becomes the key; an invalid key is reported
	 * and kept as written.
	 */
	private NamedNode parseSection(String line, int pos, int lineNumber) {
		if (line.charAt(pos) != '[') {
			return null;
		}
		int end = line.indexOf(']', pos + 1);
		if (end == -1) {
			error("Invalid section", lineNumber, line);
			end = line.length();
		}
		String key = line.substring(pos + 1, end).trim();
		String normalized = normalizeSectionName(key);
		if (normalized == null) {
			error("Invalid section key(" + key + ")", lineNumber, line);
			normalized = key;
		}
		NamedNode section = new NamedNode(normalized);
		section.location = locationAt(lineNumber);
		section.rawText = line;
		checkTrailing(line, end + 1, lineNumber);
		return section;
	}

	/**
	 * Backslash escapes go through ConfigSyntax.unescape and "$(...)" references become separate
	 * parts. A value opening with '"' keeps '#' and blanks and may span lines; an unquoted value
	 * stops at '#' and drops trailing blanks. For "k = abc  #x", start is 4 and the loop stops at
	 * '#' with cursor 9, token "abc  " and tail 3. The text part is then "abc", and the end offset
	 * is 9 + (3 - 5) = 7, just after 'c'.
	 */
	private ValueItem parseItem(LineNumberReader reader, String line, int pos) throws IOException {
		int tail;
		int valueStart;

		int eq = line.indexOf('=', pos);
		// Without '=', the rest of the line becomes the key and the value is empty.
		if (eq == -1) {
			error("Invalid item ('=' not found)", reader.getLineNumber(), line);
			eq = line.length();
			valueStart = eq;
		} else {
			valueStart = eq + 1;
		}
		ValueItem item = new ValueItem(line.substring(pos, eq).trim());
		item.location = locationAt(reader.getLineNumber());
		if (!ConfigSyntax.isValidKey(item.getKey())) {
			error("Invalid item key(" + item.getKey() + ")", reader.getLineNumber(), line);
		}
		int start = skipBlanks(line, valueStart);
		// No parts are added, so getValue returns "".
		if (start == line.length()) {
			item.setSource(line, start, start);
			return item;
		}

		int cursor = start;
		boolean quoted = line.charAt(cursor) == '"';
		if (quoted) {
			cursor++;
		}
		String buffer = line;
		StringBuilder token = new StringBuilder();
		// tail is the token length to keep; unquoted blanks are appended without moving it, so
		// trailing blanks are cut off at the end.
		tail = token.length();
		while (true) {
			if (cursor < line.length()) {
				char current = line.charAt(cursor);
				if (current == '\\') {
					if (cursor != line.length() - 1) {
						cursor++;
						char escaped = line.charAt(cursor);
						char unescaped;
						try {
							unescaped = ConfigSyntax.unescape(escaped);
						} catch (IllegalArgumentException e) {
							error(e.getMessage(), reader.getLineNumber(), buffer);
							unescaped = escaped;
						}
						token.append(unescaped);
						tail = token.length();
						cursor++;
						continue;
					}
					error("Invalid ESC at EOL", reader.getLineNumber(), buffer);
				} else {
					// A reference first flushes the collected text as its own part, which keeps
					// parts in source order. When ConfigSyntax.referenceAt yields no reference,
					// the '$' is treated as ordinary text.
					if (current == '$') {
						String reference = null;
						try {
							reference = ConfigSyntax.referenceAt(line, cursor);
						} catch (IllegalArgumentException e) {
							warn(e.getMessage(), reader.getLineNumber(), buffer);
						}
						if (reference != null) {
							if (token.length() > 0) {
								item.addText(token.toString());
								token.setLength(0);
								tail = token.length();
							}
							item.addReference(reference);
							cursor += reference.length();
							continue;
						}
					}
					// Inside quotes every character but '"' extends tail, so blanks before the
					// closing quote are kept.
					if (quoted) {
						if (current != '"') {
							token.append(current);
							tail = token.length();
							cursor++;
							continue;
						}
						// After the closing quote the loop exits, and checkTrailing reports any
						// non-comment text that follows.
						cursor++;
						quoted = false;
					} else if (current != '#') {
						token.append(current);
						if (!isBlank(current)) {
							tail = token.length();
						}
						cursor++;
						continue;
					}
				}
			}
			if (!quoted) {
				break;
			}
			// a quoted value continues on the following lines
			buffer = readNextLine(reader);
			// End of input inside quotes leaves quoted set; this is reported below with the line
			// where the item started.
			if (buffer == null) {
				break;
			}
			line = line + '\n' + buffer;
			token.append('\n');
			tail = token.length();
			// cursor + 1 steps over the inserted '\n', then blanks at the start of the
			// continuation line are skipped, so its indentation is not part of the value.
			cursor = skipBlanks(line, cursor + 1);
		}
		if (quoted) {
			error("Quoted value not ended properly", item.location.count, line);
		}
		checkTrailing(line, cursor, reader.getLineNumber());
		if (tail > 0) {
			item.addText(token.substring(0, tail));
		}
		// tail - token.length() is zero or negative and moves the end offset back over the dropped
		// trailing blanks.
		item.setSource(line, start, cursor + (tail - token.length()));
		return item;
	}

	/**
	 * Accepts only blanks and an optional '#' comment from pos onward; a pos past the end passes.
	 */
	private void checkTrailing(String line, int pos, int lineNumber) {
		pos = skipBlanks(line, pos);
		if (pos < line.length() && !isCommentAt(line, pos)) {
			error("Unexpected char(" + line.charAt(pos) + ")", lineNumber, line);
		}
	}

	private static int skipBlanks(String value, int pos) {
		while (pos < value.length() && isBlank(value.charAt(pos))) {
			pos++;
		}
		return pos;
	}

	private static boolean isBlank(char ch) {
		return ch == ' ' || ch == '\t';
	}

	private static boolean isCommentAt(String line, int pos) {
		return line.charAt(pos) == '#';
	}

	/**
	 * warn goes to the listener's onError and error goes to onWarning; ReportingErrorHandler logs
	 * the first and throws ConfigItemException for the second.
	 */
	private void warn(String message, int lineNumber, String line) {
		getHandler().onError(message, name, lineNumber, line);
	}

	private void error(String message, int lineNumber, String line) {
		getHandler().onWarning(message, name, lineNumber, line);
	}

	private ErrorListener getHandler() {
		if (handler == null) {
			handler = new ReportingErrorHandler();
		}
		return handler;
	}

	/**
	 * Any failure here, such as an unknown charset name, becomes a ConfigItemException naming the
	 * declared encoding.
	 */
	private InputStreamReader openReader(InputStream in) {
		try {
			return new InputStreamReader(in, getEncoding());
		} catch (Exception e) {
			throw new ConfigItemException("Unsupported declared encoding " + getEncoding());
		}
	}

	private String readNextLine(LineNumberReader reader) throws IOException {
		return reader.readLine();
	}

	/**
	 * The probe reader may buffer ahead, so the channel is rewound to 0 before the second reader
	 * is built.
	 */
	public void load(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			// first pass only picks up the declared encoding
			LineNumberReader probe = new LineNumberReader(
				new InputStreamReader(in, "ISO-8859-1"));
			readDeclarations(probe, true);
			in.getChannel().position(0L);
			LineNumberReader reader = new LineNumberReader(openReader(in));
			readSections(reader);
			// An empty file leaves read() returning -1, which is not a line end.
			if (in.getChannel().size() > 0L) {
				in.getChannel().position(file.length() - 1L);
			}
			endsWithNewline = isLineEnd(in.read());
		} finally {
			in.close();
		}
	}

	/**
	 * Same two passes as load; reset returns the ByteArrayInputStream to offset 0, since no mark
	 * was set.
	 */
	public void loadBytes(byte[] bytes) {
		InputStream in;
		try {
			in = new ByteArrayInputStream(bytes);
			LineNumberReader probe = new LineNumberReader(
				new InputStreamReader(in, "ISO-8859-1"));
			readDeclarations(probe, true);
			in.reset();
			LineNumberReader reader = new LineNumberReader(openReader(in));
			readSections(reader);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		endsWithNewline = bytes.length > 0 && isLineEnd(bytes[bytes.length - 1]);
	}

	/**
	 * A String is already decoded, so there is no probe pass and the encoding declaration does not
	 * affect reading.
	 */
	public void loadString(String value) {
		try {
			LineNumberReader reader = new LineNumberReader(new StringReader(value));
			readSections(reader);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		endsWithNewline = value.length() > 0 && isLineEnd(value.charAt(value.length() - 1));
	}

	private boolean isLineEnd(int code) {
		return code == 10 || code == 13;
	}
}
