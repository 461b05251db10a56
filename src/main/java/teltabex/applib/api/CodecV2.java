package teltabex.applib.api;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Version 2 record: as version 1, but maps and tables give their count first, and text in the
 * default ISO-8859-1 that does not fit it is sent as UTF-16 under a negative length.
 */
class CodecV2 extends CodecV1 {

	CodecV2(ValueLookup lookup) {
		super(lookup, "ISO-8859-1");
	}

	@Override
	public short getVersion() {
		return 2;
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

	@Override
	AbstractNode readMap() {
		ValueMap map = new KeyValueList();
		for (int n = readInt(); n > 0; n--) {
			String key = readText();
			map.set(key, readBody());
		}
		return map;
	}

	@Override
	void writeMap(ValueMap map) {
		writeInt(map.size());
		Cursor cursor = map.cursor();
		while (cursor.moveNext()) {
			writeText(cursor.key());
			writeBody(cursor.value());
		}
	}

	@Override
	AbstractNode readTable() {
		LookupTable table = new LookupTable();
		for (int n = readInt(); n > 0; n--) {
			table.add(readBody());
		}
		return table;
	}

	@Override
	void writeTable(AbstractNode table) {
		writeInt(table.elementCount());
		for (int i = 0; i < table.elementCount(); i++) {
			writeBody(table.elementAt(i));
		}
	}

	@Override
	String readText() {
		int l = readInt();
		if (l < 0) {
			return readUtf16(-l);
		}
		return isLatin1() ? readString(l) : super.readText(l);
	}

	@Override
	void writeText(String s) {
		if (!isLatin1()) {
			super.writeText(s);
		} else if (s.chars().allMatch(c -> c <= 0xff)) {
			writeInt(s.length());
			writeString(s);
		} else {
			writeInt(-s.length());
			writeUtf16(s);
		}
	}

	/** Any name of ISO-8859-1 counts, such as "latin1". */
	private boolean isLatin1() {
		return StandardCharsets.ISO_8859_1.equals(Charset.forName(charset));
	}
}
