/*
 * Tests for the text readers: ValueReader, which turns either JSON-like text or ampersand query
 * text into a ValueMap, TextDecoder in its strict and lenient modes, and QueryParser with a
 * default or named charset. Error messages are compared exactly, and their positions are
 * zero-based character offsets into the input.
 */
package teltabex.applib.api;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.UnsupportedCharsetException;

import org.junit.jupiter.api.Test;

class TextReaderTest {

    @Test
    void valueReaderReadsJsonAndQueryText() {
        ValueMap m = new ValueReader().parse(
                "{\"s\":\"a\\\"b\\u4e2d\\n\", \"i\": -12, \"l\": 12345678901, \"big\": 9223372036854775808, \"d\": 1.5e2,"
                + " \"t\": true, \"f\": false, \"z\": null, \"o\": {\"a\": [1, \"x\", []]}, }");
        assertEquals("a\"b中\n", m.getStringOr("s", null));
        assertTrue(m.get("i").isInt());
        assertEquals(-12, m.getInt("i"));
        assertTrue(m.get("l").isLong());
        assertEquals(9223372036854775808.0, m.get("big").doubleValue());
        assertEquals(150.0, m.get("d").doubleValue());
        assertTrue(m.getBoolean("t"));
        assertFalse(m.getBoolean("f"));
        assertTrue(m.get("z").isNull());
        AbstractNode a = m.getMap("o").get("a");
        assertTrue(a.isLookupTable());
        assertEquals(3, a.elementCount());
        assertEquals(0, a.elementAt(2).elementCount());

        // In query text + becomes a space and %21 is decoded. The empty segment between && leaves
        // the keys around it intact, a key without = gets an empty string, and the repeated a
        // collects two values.
        ValueMap q = new ValueReader().parse("a=1&b=x+y%21&&flag&a=2");
        assertEquals("x y!", q.getStringOr("b", null));
        assertEquals("", q.getStringOr("flag", null));
        assertEquals(2, q.get("a").elementCount());
        assertEquals(0, new ValueReader().parse("").size());
    }

    @Test
    void decoderAndQueryParser() {
        TextDecoder decoder = new TextDecoder();
        LookupTable t = decoder.parseObject(" [1, {\"k\": \"v\"}] ");
        assertEquals("v", t.elementAt(1).getStringOr("k", null));
        assertEquals(1, decoder.parseValue("{\"n\":1}").getInt("n"));
        assertEquals("中", QueryParser.parseQuery("k=%D6%D0").getStringOr("k", null));
        // The default parse and the UTF-8 parse turn different byte escapes into the same
        // character.
        assertEquals("中", QueryParser.parseQueryWithCharset("k=%E4%B8%AD", "UTF-8").getStringOr("k", null));
        assertThrows(UnsupportedCharsetException.class, () -> QueryParser.parseQueryWithCharset("k=v", "nope"));
    }

    @Test
    void malformedTextNamesThePosition() {
        TextDecoder strict = new TextDecoder();
        // Position 8 is the end of the 8-character input, where the closing quote was due.
        assertError("unterminated string at position 8", () -> strict.parseValue("{\"a\": \"x"));
        // The bad number is reported at its first character, offset 6.
        assertError("bad number '1.2.3' at position 6", () -> strict.parseValue("{\"a\": 1.2.3}"));
        assertError("unexpected text after the value at position 9", () -> strict.parseValue("{\"a\": 1} x"));
        // Offset 8 is the q after the backslash.
        assertError("bad escape at position 8", () -> strict.parseValue("{\"a\": \"\\q\"}"));
        // After the comma at 7 and the space at 8, the } at 9 is where a key was needed, so strict
        // mode rejects the trailing comma.
        assertError("key expected at position 9", () -> strict.parseValue("{\"a\": 1, }"));
        assertError("value expected at position 4", () -> strict.parseObject("[1, ]"));
        // parseObject wants an array, so a { at offset 0 fails.
        assertError("'[' expected at position 0", () -> strict.parseObject("{}"));
        strict.setStrict(false);
        // Lenient mode drops the trailing comma and keeps two elements.
        assertEquals(2, strict.parseObject("[1, 2, ]").elementCount());
    }

    /**
     * Checks the exact message of the IllegalArgumentException that the action throws.
     */
    static void assertError(String message, Runnable r) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, r::run).getMessage());
    }
}
