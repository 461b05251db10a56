/*
 * Text node over a non-null string, with int parsing, boolean conversion and charset helpers. The
 * factories pick the class: of builds a plain TextValue, ofBuffer decodes bytes and keeps the
 * charset name in an EncodedTextValue, and ofDefault and ofEncoding build an IsoTextValue whose
 * charset name is optional.
 */
package teltabex.applib.api;

import java.nio.charset.StandardCharsets;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.UnsupportedCharsetException;

public class TextValue extends AbstractValue {

    private String text;

    TextValue(String text) {
        // A null string is rejected with IllegalArgumentException, so every accessor below can
        // rely on text being set.
        if (text != null) {
            this.text = text;
        } else {
            throw new IllegalArgumentException();
        }
    }

    final int typeId() {
        return 2;
    }

    /**
     * This method is left overridable; IsoTextValue returns 6 and EncodedTextValue returns 8.
     */
    byte typeCode() {
        return 14;
    }

    @Override
    public Object getRawValue() {
        return this.text;
    }

    public final String asString() {
        return this.text;
    }

    public final String getString() {
        return this.text;
    }

    public final String toString() {
        return this.text;
    }

    public final boolean isEmpty() {
        return this.text.isEmpty();
    }

    protected String encodingName() {
        return null;
    }

    boolean hasEncoding() {
        return false;
    }

    /**
     * An empty string parses as 0; otherwise Integer.parseInt applies, so "-12" gives -12 and
     * "12a" throws NumberFormatException.
     */
    public static int parseInt(String s) {
        return s.isEmpty()
                ? 0 : Integer.parseInt(s);
    }

    public final int toInt() {
        try {
            return TextValue.parseInt(this.text);
        } catch (NumberFormatException e) {
            // The parse failure is rethrown as IllegalStateException carrying the node
            // description.
            throw new IllegalStateException("Convert to int failed: " + this.describe());
        }
    }

    public final boolean toBoolean() {
        return ValueConversions.stringToBoolean(this, text);
    }

    public static ByteBuffer encodeToBuffer(String s, String enc) {
        return ByteBuffer.wrap(TextValue.encodeBytes(s, enc));
    }

    public static byte[] encodeBytes(String s, String enc) {
        try {
            return s.getBytes(enc);
        } catch (UnsupportedEncodingException e) {
            // The checked exception for an unknown charset name becomes the unchecked
            // UnsupportedCharsetException.
            throw new UnsupportedCharsetException(enc);
        }
    }

    public static String decodeBuffer(ByteBuffer buff, String enc) {
        try {
            int ofs = 0;
            int size = buff.remaining();
            byte[] data;
            if (buff.hasArray()) {
                // Array-backed buffers are read in place and keep their position. The bytes start
                // at arrayOffset plus position; for example, offset 4 and position 2 read from
                // data[6] for the remaining count.
                data = buff.array();
                ofs = buff.arrayOffset() + buff.position();
            } else {
                data = new byte[buff.remaining()];
                // Other buffers are copied out, which moves their position up to the limit.
                buff.get(data);
            }
            if ("UTF-8".equalsIgnoreCase(enc)
                    || "UTF8".equalsIgnoreCase(enc)) {
                // Both spellings of UTF-8 are decoded as UTF-8, ignoring case.
                return new String(data, ofs, size, StandardCharsets.UTF_8);
            }
            // Any other name goes to the String constructor that looks up the charset by name.
            return new String(data, ofs, size, enc);
        } catch (UnsupportedEncodingException e) {
            throw new UnsupportedCharsetException(enc);
        }
    }

    public static TextValue of(String s) {
        return new TextValue(s);
    }

    public static TextValue ofBuffer(ByteBuffer buff, String enc) {
        String s = TextValue.decodeBuffer(buff, enc);
        return new EncodedTextValue(s, enc);
    }

    public static TextValue ofDefault(String v) {
        return new IsoTextValue(v, null);
    }

    public static TextValue ofEncoding(String v, String enc) {
        return new IsoTextValue(v, enc);
    }

}
