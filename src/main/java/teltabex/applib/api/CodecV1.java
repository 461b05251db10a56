/*
 * writeBody emits a node's type code and then its value; readBody reads a type byte and dispatches
 * through readValue. The map and table loops call back into these recursively, so nested records
 * are read in the order they were written. Text and its length prefix go through readText and
 * writeText, which CodecV2 overrides while keeping the map and table logic here.
 */
package teltabex.applib.api;

import java.nio.ByteBuffer;

/**
 * Version 1 record: a type byte, then the value. Text is in the codec's charset (GB18030 unless
 * set), and maps and tables stream their entries up to an END byte, so no count is needed
 * before they are written.
 */
class CodecV1 extends CodecBase {

	/**
	 * -1 matches none of the type codes readValue accepts, so it cannot be mistaken for an entry's
	 * type byte.
	 */
	static final byte END = -1;

	CodecV1(ValueLookup lookup) {
		this(lookup, "GB18030");
	}

	CodecV1(ValueLookup lookup, String charset) {
		super(lookup, charset);
	}

	@Override
	public short getVersion() {
		return 1;
	}

	public boolean isStreaming() {
		return true;
	}

	@Override
	public AbstractNode readBody() {
		return readValue(readByte());
	}

	@Override
	public void writeBody(AbstractNode node) {
		writeByte(node.typeCode());
		writeValue(node);
	}

	AbstractNode readValue(byte type) {
		switch (type) {
		case 0:
			return NullValue.NULL;
		case 1:
			return BooleanValue.of(readByte() != 0);
		case 2:
			return readTable();
		case 3:
			return new IntValue(readInt());
		case 4:
			return new LongValue(readLong());
		case 5:
			return new DoubleValue(readDouble());
		case 6:
			return TextValue.ofDefault(readText());
		case 8: {
			String enc = readText();
			// The encoding name is stored before the bytes so the reader can hand the raw slice to
			// TextValue.ofBuffer with that name.
			return TextValue.ofBuffer(sliceBuffer(readInt()), enc);
		}
		case 12:
			return readMap();
		case 13: {
			String name = readText();
			// An extended value needs the lookup to supply an instance by name, which then decodes
			// its own payload; without a lookup, any such record throws.
			ExtendedValue ext = lookup == null ? null : lookup.lookup(name);
			if (ext == null) {
				throw new IllegalArgumentException("Unknown extended value: " + name);
			}
			ext.decode(this);
			return ext;
		}
		case 14:
			return TextValue.of(readText());
		default:
			throw new IllegalArgumentException("Unknown value type: " + type);
		}
	}

	void writeValue(AbstractNode node) {
		switch (node.typeCode()) {
		case 0:
			// Nothing follows the type byte for null, matching readValue's case 0, which reads
			// nothing more.
			break;
		case 1:
			writeByte((byte) (node.getBoolean() ? 1 : 0));
			break;
		case 2:
			writeTable(node);
			break;
		case 3:
			writeInt(node.intValue());
			break;
		case 4:
			writeLong(node.longValue());
			break;
		case 5:
			writeDouble(node.doubleValue());
			break;
		case 8: {
			String enc = ((TextValue) node).encodingName();
			writeText(enc);
			writeEncoded(node.toString(), enc);
			break;
		}
		case 12:
			writeMap((ValueMap) node);
			break;
		case 13:
			writeText(((ExtendedValue) node).extensionName());
			((ExtendedValue) node).encode(this);
			break;
		default:
			// Text codes 6 and 14 are written as plain text in the codec charset and come back
			// through the matching readValue cases.
			writeText(node.toString());
		}
	}

	AbstractNode readMap() {
		ValueMap map = new KeyValueList();
		// Each entry is a type byte, a key and a value. The type byte doubles as the end check, so
		// reading stops when END appears where a type would be.
		for (byte type = readByte(); type != END; type = readByte()) {
			String key = readText();
			map.set(key, readValue(type));
		}
		return map;
	}

	void writeMap(ValueMap map) {
		Cursor cursor = map.cursor();
		while (cursor.moveNext()) {
			// The type comes before the key, because readMap needs it both for the END check and
			// for readValue.
			writeByte(cursor.value().typeCode());
			writeText(cursor.key());
			writeValue(cursor.value());
		}
		writeByte(END);
	}

	AbstractNode readTable() {
		LookupTable table = new LookupTable();
		for (byte type = readByte(); type != END; type = readByte()) {
			table.add(readValue(type));
		}
		return table;
	}

	void writeTable(AbstractNode table) {
		for (int i = 0; i < table.elementCount(); i++) {
			// writeBody writes the type byte before each element, which is the layout readTable
			// expects.
			writeBody(table.elementAt(i));
		}
		writeByte(END);
	}

	String readText() {
		return readText(readInt());
	}

	String readText(int length) {
		return TextValue.decodeBuffer(sliceBuffer(length), charset);
	}

	void writeText(String s) {
		writeEncoded(s, charset);
	}

	/**
	 * The byte count, then the text's bytes in the charset.
	 */
	final void writeEncoded(String s, String charset) {
		// The prefix counts bytes, not characters, so text with multi-byte characters is sliced
		// exactly on read.
		byte[] b = TextValue.encodeBytes(s, charset);
		writeInt(b.length);
		writeBuffer(ByteBuffer.wrap(b));
	}
}
