/*
 * Serializes values into a growable byte array and reads them back in the same big-endian,
 * type-tagged format. Writes append at writePos; reads consume from readPos over the same array,
 * and length and toBytes cover only written bytes. Strings carry a 4-byte length prefix that
 * counts a trailing zero byte. Dynamic values start with an int tag: 0 null, 1 Integer, 2 String,
 * 3 byte[], 5 table or attribute set, 6 Date.
 */
package teltabex.applib.api;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

//*************************************************************
/**
 * 包缓冲区类.
 */
//*************************************************************

public class PacketBuffer {

	/**
	 * Encoding used by writeString and readString; if the JVM lacks it, both fall back to the
	 * platform default charset.
	 */
	private String charset = "GBK";

	/**
	 * Backing storage; only indexes below writePos hold data, and the rest is spare capacity.
	 */
	private byte[] buffer;

	public PacketBuffer() {
		this.buffer = new byte[64];
	}

	/**
	 * Ensures that the buffer can hold at least <tt>capacity</tt> bytes.
	 * This method may expand the buffer.
	 */
	public void ensureCapacity(int capacity) {
		// Grows by half plus one, or straight to the requested size if that is larger: a 64-byte
		// array that must hold 70 grows to 97, and one that must hold 200 grows to 200.
		if (capacity <= this.buffer.length)
			return;
		byte[] src = this.buffer;
		int oldCapacity = src.length;
		int newCapacity = oldCapacity * 3 / 2 + 1;
		if (newCapacity < capacity) {
			newCapacity = capacity;
		}
		this.buffer = new byte[newCapacity];

		System.arraycopy(src, 0, this.buffer, 0, oldCapacity);
	}

	/**
	 * 获取缓存区数据长度
	 * 
	 * @return int
	 */
	public int length() {
		return writePos;
	}

	public void writeBytes(byte[] value) {
		ensureCapacity(writePos + value.length);
		System.arraycopy(value, 0, buffer, writePos, value.length);
		writePos += value.length;
	}

	public void writeBytes(byte[] src, int off, int len) {
		ensureCapacity(writePos + len);
		System.arraycopy(src, off, buffer, writePos, len);
		writePos += len;
	}

	public void writeShort(short value) {

		ensureCapacity(writePos + 2);
		int temp = value;
		// Fills the two bytes from the end backwards, so the high byte comes first: 0x1234 is
		// stored as 12 34.
		for (int i = 1; i >= 0; i--) {
			buffer[writePos + i] = (byte) (temp & 0x00FF);
			temp = temp >> 8;
		}
		writePos += 2;
	}

	/**
	 * Sends a 4-byte integer (<tt>int</tt> in Java).
	 */
	public void writeInt(int value) {

		ensureCapacity(writePos + 4);
		int temp = value;
		// Same big-endian order over four bytes: 258 is written as 00 00 01 02, and -1 as FF FF FF
		// FF.
		for (int i = 3; i >= 0; i--) {
			buffer[writePos + i] = (byte) (temp & 0x00FF);
			temp = temp >>> 8;
		}
		writePos += 4;
	}

	/**
	 * Sends a 8-byte integer (<tt>long</tt> in Java).
	 */
	public void writeLong(long value) {
		ensureCapacity(writePos + 8);
		long temp = value;
		for (int i = 7; i >= 0; i--) {
			buffer[writePos + i] = (byte) (temp & 0x00FF);
			temp = temp >>> 8;
		}
		writePos += 8;
	}

	/**
	 * Converts a long number into date value.
	 * 
	 * @param id
	 *            inner long number
	 * 
	 * @return the date value
	 */
	private Date decodeDate(long id) {
		// The input counts microseconds, as encodeDate builds it; the lowest three digits are
		// finer than a millisecond and are not used.
		int fraction = (int) (id % 1000);
		id /= 1000;

		int millis = (int) (id % 1000);
		id /= 1000;
		int second = (int) (id % 60);
		id /= 60;
		int minute = (int) (id % 60);
		id /= 60;
		int hour = (int) (id % 24);

		long date = id / 24;

		int year;
		int month;
		int day;

		int y400;
		int y100;
		int y4;
		int y1;
		int rest;

		boolean after0 = true;
		// The 366 shift moves the cycle arithmetic by one year. For id 0, days is 366, which gives
		// y100 0, y4 0 and rest 366, then y1 1 and rest 0: 1 January of year 1, matching
		// encodeDate.
		int days = (int) date + 366;

		// Past this count, the Gregorian 400-, 100- and 4-year cycles of 146097, 36524 and 1461
		// days apply; before it, every fourth year is a leap year and a century has 36525 days.
		if (days > 640163) {
			days -= 2;
			y400 = days / 146097;
			rest = days % 146097;
			y100 = (rest - 1) / 36524;

			if (y100 != 0) {
				int centuryRest = (rest - 1) % 36524;
				y4 = (centuryRest + 1) / 1461;

				if (y4 != 0) {
					rest = (centuryRest + 1) % 1461;
				} else {
					after0 = false;
					rest = centuryRest;
				}
			} else {
				y4 = rest / 1461;
				rest = rest % 1461;
			}
		} else {
			y400 = 0;
			y100 = days / 36525;
			rest = days % 36525;
			y4 = rest / 1461;
			rest = rest % 1461;
		}

		if (after0) {
			y1 = (rest - 1) / 365;

			if (y1 != 0) {
				rest = (rest - 1) % 365;
			}
		} else {
			y1 = rest / 365;
			rest = rest % 365;
		}

		year = y400 * 400 + y100 * 100 + y4 * 4 + y1;

		// In the first year of a leap block, day index 59 is 29 February and is returned at once;
		// later days drop by one so the common-year table fits.
		if (y1 == 0 && after0) {
			if (rest == 59) {
				month = 2;
				day = 29;
				Calendar d = Calendar.getInstance();
				d.set(year, month - 1, day, hour, minute, second);
				d.set(Calendar.MILLISECOND, millis);
				return d.getTime();
			} else if (rest >= 60) {
				--rest;
			}
		}

		int dayOfYear = rest + 1;
		// dayOfYear/32+1 never overshoots the month, because no month has more than 31 days, and
		// the loop then advances. Day 70 guesses March, 70 is not past 90, so day is 70-59 = 11,
		// giving 11 March.
		month = (dayOfYear >> 5) + 1;
		int[] tbl = daysTable[2];
		for (; dayOfYear > tbl[month]; ++month) {
		}
		day = dayOfYear - tbl[month - 1];

		// Fields are set in the default time zone, just as encodeDate reads them, so the encoded
		// value carries local wall-clock time rather than an instant.
		Calendar d = Calendar.getInstance();
		d.set(year, month - 1, day, hour, minute, second);
		d.set(Calendar.MILLISECOND, millis);

		return d.getTime();
	}

	/**
	 * Returns <tt>true</tt> if <tt>year</tt> is a leap year else returns
	 * <tt>false</tt>.
	 * 
	 * @param y
	 *            a Gregorian calendar year
	 * @return <tt>true</tt> if <tt>year</tt> is a leap year else returns
	 *         <tt>false</tt>
	 */
	private static boolean isLeapYear(int y) {

		if (y < 1752) {
			/*
			 * Leap years are every 4 years before 1752 (by the rule that was
			 * used before 1752)
			 */
			return ((y & 3) == 0);
		}
		/* Gregorian rule = leap year every 4 years excepts centuries */
		return (((y & 3) == 0) && ((y % 100 != 0) || (y % 400 == 0)));
	}

	/** Years Ajustament day table */
	public static final int[][] daysTable = { { 0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 },
			{ 0, 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 },
			// the number of days to a given month
			{ 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365 }

	};

	/**
	 * Counts days from 1 January of year 1, then converts them plus the time of day to
	 * microseconds, the inverse of decodeDate. For example, 1 March 2000 gives 1999*365+499-19+4+2
	 * = 730121 days for the whole years, plus 59 for January and February and 1 for the leap day,
	 * 730181 in all.
	 */
	private long encodeDate(Date date) {
		Calendar d = Calendar.getInstance();
		d.setTime(date);

		int year = d.get(Calendar.YEAR);
		int month = d.get(Calendar.MONTH) + 1;
		int day = d.get(Calendar.DAY_OF_MONTH);

		int hour = d.get(Calendar.HOUR_OF_DAY);
		int minute = d.get(Calendar.MINUTE);
		int second = d.get(Calendar.SECOND);
		int millis = d.get(Calendar.MILLISECOND);
		int fraction = 0;

		long days = 0;

		// year now counts completed years, which is why isLeapYear below is passed year+1.
		--year;
		days = day - 1;

		if (year < 1752) {
			days += year * 365L + year / 4;
		} else {
			days += year * 365L + year / 4 - year / 100 + year / 400 + 2;
		}

		days += daysTable[2][month - 1];

		if (isLeapYear(year + 1) && month > 2) {
			++days;
		}
		if (days > 639808 && year == 1751) {
			days -= 11;
		}

		long result = days * 24 * 3600 * 1000 * 1000L;

		result += hour * 3600 * 1000 * 1000L;
		result += minute * 60 * 1000 * 1000L;

		result += second * 1000 * 1000L;
		result += millis * 1000L;
		result += fraction;

		return result;
	}

	public void writeDate(Date value) {
		writeLong(encodeDate(value));
	}

	public void writeString(String value) {
		byte[] temp;
		try {
			temp = value.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			temp = value.getBytes();
		}

		// Reserves room for prefix, bytes and terminator at once. The prefix counts the
		// terminator, so "ab" becomes 00 00 00 03 61 62 00 and an empty string becomes 00 00 00 01
		// 00.
		ensureCapacity(writePos + 4 + temp.length + 1);
		writeInt(temp.length + 1);
		if (temp.length > 0) {
			System.arraycopy(temp, 0, buffer, writePos, temp.length);
		}
		writePos += temp.length;

		buffer[writePos++] = 0;

	}

	/**
	 * Sends a length-prefixed byte array.
	 */
	public void writeByteArray(byte[] value) {

		// Unlike writeString, the prefix here is the raw length with no terminator.
		ensureCapacity(writePos + 4 + value.length);
		writeInt(value.length);
		writeBytes(value);
	}

	/**
	 * Sends a dynamically-typed object from the following list.
	 * <ul>
	 * <li><tt>Integer</tt></li>
	 * <li><tt>String</tt></li>
	 * <li><tt>byte[]</tt></li>
	 * <li><tt>Date</tt></li>
	 * <li><tt>FormParams</tt></li>
	 * <li><tt>null</tt></li>
	 * </ul>
	 */
	public void writeObject(Object value) {

		// The tag goes before the payload, and readObject expects the same pairs. Null becomes tag
		// 0 with no payload; any other type not listed throws IllegalStateException before
		// anything is written.
		if (value instanceof Integer) {
			writeInt(1);
			writeInt(((Integer) value).intValue());
		} else if (value instanceof String) {
			writeInt(2);
			writeString((String) value);
		} else if (value instanceof byte[]) {
			writeInt(3);
			writeByteArray((byte[]) value);

		} else if (value instanceof Date) {

			writeInt(6);
			writeDate((Date) value);
		} else if (value instanceof FormParams) {
			writeInt(5);
			writeTable((FormParams) value);
		} else if (value != null) {
			throw new IllegalStateException();
		} else {
			writeInt(0);
		}
	}

	/**
	 * Sends a <tt>FormParams</tt> table.
	 */
	public void writeTable(FormParams table) {

		byte[] ignoreCase = new byte[1];
		if (table.isIgnoreCase()) {
			ignoreCase[0] = (byte) 1;
		} else {
			ignoreCase[0] = (byte) 0;
		}

		writeBytes(ignoreCase);

		// The pair count must come before the pairs, so a first pass sums the value counts. A
		// parameter with several values is written once per value under the same name, and one
		// with no values is not written at all.
		int columnsNum = 0;
		Collection parameters = table.getParams();
		Iterator columns = parameters.iterator();

		while (columns.hasNext()) {
			ParamValue column = (ParamValue) (columns.next());
			int rowsNumber = column.getValueCount();
			columnsNum += rowsNumber;
		}

		writeInt(columnsNum);
		columns = parameters.iterator();

		while (columns.hasNext()) {
			ParamValue column = (ParamValue) (columns.next());

			int rowNumber = column.getValueCount();

			for (int j = 0; j < rowNumber; j++) {
				writeString(column.getName());
				writeObject(column.getValue(j));
			}

		}

	}

	public void writeAttributes(Attributes attrs) throws NamingException {
		// The flag byte is always 1 here, so readAttributes merges the values of repeated ids.
		writeBytes(new byte[] { 1 });

		int numAttrs = 0;
		for (NamingEnumeration all = attrs.getAll(); all.hasMore();) {
			numAttrs += ((Attribute) all.next()).size();
		}

		writeInt(numAttrs);

		for (NamingEnumeration all = attrs.getAll(); all.hasMore();) {
			Attribute a = (Attribute) all.next();

			for (int j = 0; j < a.size(); j++) {
				writeString(a.getID());
				writeValue(a.get(j));
			}
		}
	}

	/**
	 * Sends a dynamically-typed value object from the following list.
	 * <ul>
	 * <li><tt>Integer</tt></li>
	 * <li><tt>String</tt></li>
	 * <li><tt>byte[]</tt></li>
	 * <li><tt>Date</tt></li>
	 * <li><tt>Attributes</tt></li>
	 * <li><tt>null</tt></li>
	 * </ul>
	 */
	public void writeValue(Object v) throws NamingException {
		if (v instanceof Attributes) {
			writeInt(5);
			writeAttributes((Attributes) v);
		} else {
			writeObject(v);
		}
	}

	public byte[] toBytes() {

		byte[] result = new byte[writePos];
		System.arraycopy(buffer, 0, result, 0, writePos);
		return result;
	}

	public String readString() {
		int len = readInt();
		// A valid prefix is at least 1, for the terminator; the string itself is len-1 bytes, and
		// readPos moves past all len bytes to skip the zero byte.
		if (len < 1) {
			throw new IllegalStateException();
		}
		checkAvailable(len);
		String stringValue;
		try {
			stringValue = new String(buffer, readPos, len - 1, charset);
		} catch (UnsupportedEncodingException e) {
			stringValue = new String(buffer, readPos, len - 1);
		}

		readPos += len;
		return stringValue;
	}

	public short readShort() {
		int temp;
		short result = 0;
		for (int i = 0; i < 2; i++) {
			temp = buffer[readPos++];
			// Masking removes the sign extension of bytes above 0x7F, which would otherwise set
			// every high bit of the result.
			temp = temp & 0x00FF;
			result = (short) ((result << 8) | temp);
		}
		return result;
	}

	/**
	 * Reads a 4-byte integer (<tt>int</tt> in Java).
	 */
	public int readInt() {
		int temp;
		int result = 0;
		for (int i = 0; i < 4; i++) {
			temp = buffer[readPos++];
			temp = temp & 0x000000FF;
			result = (result << 8) | temp;
		}
		return result;
	}

	/**
	 * Reads a 8-byte integer (<tt>long</tt> in Java).
	 */
	public long readLong() {
		long temp;
		long result = 0;
		for (int i = 0; i < 8; i++) {
			temp = buffer[readPos++];
			temp = temp & 0x000000FF;
			result = (result << 8) | temp;
		}
		return result;
	}

	public byte[] readByteArray() {
		int len = readInt();
		checkAvailable(len);
		byte[] value = new byte[len];
		System.arraycopy(buffer, readPos, value, 0, len);
		readPos += len;
		return value;
	}

	private void checkAvailable(int len) {
		// len must fit within the bytes that have been written but not yet read.
		if (len < 0 || len > writePos - readPos) {
			throw new IllegalStateException();
		}
	}

	public byte[] readBytes(int n) {
		if (n < 0) {
			throw new IllegalArgumentException();
		}
		// A request that runs past the written data is cut to what remains, so the result can be
		// shorter than n.
		if (readPos + n > writePos) {
			n = writePos - readPos;
		}
		byte[] value = new byte[n];
		System.arraycopy(buffer, readPos, value, 0, n);
		readPos += n;
		return value;
	}

	public Date readDate() {
		return decodeDate(readLong());
	}

	/**
	 * Reads a dynamically-typed object from the following list:
	 * <ul>
	 * <li><tt>Integer</tt></li>
	 * <li><tt>String</tt></li>
	 * <li><tt>byte[]</tt></li>
	 * <li><tt>Date</tt></li>
	 * <li><tt>FormParams</tt></li>
	 * <li><tt>null</tt></li>
	 * </ul>
	 */
	public Object readObject() {
		// Here tag 5 means a FormParams table, while readValue reads the same tag as an attribute
		// set, so each value must be read by the method that matches how it was written.
		int type = readInt();

		if (type == 5) {

			return readTable();
		} else {
			return readByType(type);
		}

	}

	/**
	 * Reads a dynamically-typed value object from the following list:
	 * <ul>
	 * <li><tt>Integer</tt></li>
	 * <li><tt>String</tt></li>
	 * <li><tt>byte[]</tt></li>
	 * <li><tt>Date</tt></li>
	 * <li><tt>BasicAttributes</tt></li>
	 * <li><tt>null</tt></li>
	 * </ul>
	 */
	public Object readValue() throws NamingException {
		int type = readInt();

		if (type == 5) {

			return readAttributes();

		}
		return readByType(type);
	}

	private Object readByType(int type) {
		Object value;
		switch (type) {
		case 0:
			value = null;
			break;
		case 1:
			value = new Integer(readInt());
			break;
		case 2:
			value = readString();
			break;
		case 3:
			value = readByteArray();
			break;
		case 6:
			value = readDate();
			break;

		// Tag 5 never reaches here, because both callers handle it first; tags other than 0, 1, 2,
		// 3 and 6 throw.
		default:
			throw new IllegalStateException();
		}
		return value;
	}

	/**
	 * Reads a <tt>FormParams</tt> table.
	 */
	public FormParams readTable() {

		FormParams table;
		byte[] ignoreCase = readBytes(1);

		if (ignoreCase[0] == (byte) 1) {
			table = new FormParams(true);
		} else {
			table = new FormParams(false);
		}

		int numParams = readInt();

		for (int i = 0; i < numParams; i++) {
			String columnName = readString();
			Object value = readObject();
			table.addValue(columnName, value);
		}

		return table;
	}

	public Attributes readAttributes() throws NamingException {

		// Ids are compared ignoring case, whatever the flag byte says.
		Attributes attrs = new BasicAttributes(true);

		byte[] ignoreCase = readBytes(1);
		boolean ignoreCaseBoolean = false;
		if (ignoreCase[0] == (byte) 1) {
			ignoreCaseBoolean = true;
		}

		int attrValueSize = readInt();

		for (int i = 0; i < attrValueSize; i++) {
			String id = readString();
			Object value = readValue();

			// put returns the attribute it replaced under the same id. With the flag set, the new
			// value is added to that old attribute, which is then put back, so repeated ids
			// collect all their values; without the flag, the last value wins.
			Attribute a = attrs.put(new BasicAttribute(id, value, true));
			if (ignoreCaseBoolean && a != null) {
				a.add(value);
				attrs.put(a);
			}

		}
		return attrs;
	}

	public void reset() {
		this.readPos = 0;

		this.writePos = 0;
	}

	private int readPos = 0;

	private int writePos = 0;
}
