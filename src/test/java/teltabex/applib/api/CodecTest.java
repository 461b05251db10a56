/*
 * Exercises the value codec end to end. A sample map holding every value kind, including an
 * extension type resolved through a lookup, is encoded and decoded by both protocol versions.
 * Framed values are written to a stream and read back, and malformed frames are checked to fail.
 * The byte-to-text codec and the VarUtils struct encoding are also round-tripped. The tests share
 * no state; each builds its own codecs.
 */
package teltabex.applib.api;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.net.ProtocolException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import cn.bralefen.utils.VarUtils;

class CodecTest {

    /** An extension type the codec knows only through a lookup. */
    static final class Point extends ExtendedValue {
        int x, y;

        public String extensionName() { return "point"; }
        /**
         * decode must read the two ints in the same order, x then y, that encode writes them.
         */
        protected void encode(CodecBase c) { c.writeInt(x); c.writeInt(y); }
        protected void decode(CodecBase c) { x = c.readInt(); y = c.readInt(); }
        public Object getRawValue() { return Arrays.asList(x, y); }
    }

    static ValueMap sample() {
        ValueMap inner = ValueMap.newLinked();
        inner.put("deep", new LongValue(-1L << 50));
        LookupTable table = new LookupTable();
        table.add(TextValue.of("中文 text"));
        table.add(inner);
        table.add(NullValue.NULL);
        ValueMap m = new KeyValueList();
        m.put("i", 7);
        m.put("b", true);
        m.put("s", "plain");
        m.put("cn", "中文");
        m.put("d", new DoubleValue(2.5));
        m.put("f", new FloatValue(0.1f));
        m.put("by", new ByteValue((byte) -3));
        m.put("sh", new ShortValue((short) 300));
        m.put("iso", TextValue.ofDefault("latin é"));
        m.put("enc", TextValue.ofBuffer(ByteBuffer.wrap("中".getBytes(java.nio.charset.Charset.forName("GBK"))), "GBK"));
        m.put("t", table);
        Point p = new Point();
        p.x = 3;
        p.y = 4;
        m.put("p", p);
        return m;
    }

    /**
     * Resolves only the extension name "point" and gives null for any other name.
     */
    static final ValueLookup LOOKUP = name -> "point".equals(name) ? new Point() : null;

    @Test
    void everyValueRoundTripsThroughBothVersions() {
        ValueMap m = sample();
        for (ProtocolCodec pc : List.of(ProtocolCodec.createV1WithLookup(LOOKUP), ProtocolCodec.createV2WithLookup(LOOKUP))) {
            ByteBuffer bb = pc.encode(m);
            // encode prefixes a 4-byte length that counts only the bytes after it, so decoding
            // starts at position 4. encodeRaw writes no prefix.
            assertEquals(bb.remaining() - 4, bb.getInt(0));
            bb.position(4);
            AbstractNode back = pc.decode(bb);
            assertEquals(m, back, "V" + pc.getVersion());
            assertEquals("中文", back.getStringOr("cn", null));
            ByteBuffer raw = pc.encodeRaw(m);
            byte[] bytes = new byte[raw.remaining()];
            raw.get(bytes);
            assertEquals(m, pc.readFromBytes(bytes, 0, bytes.length));
        }
        assertTrue(ProtocolCodec.createV1().isStreaming());
        assertFalse(ProtocolCodec.createV2().isStreaming());
    }

    @Test
    void streamsAndVersionSwitching() throws Exception {
        ProtocolCodec pc = ProtocolCodec.createV1();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Two frames written back to back on one stream come back in order. A third read on the
        // drained stream fails with EOFException.
        pc.write(ValueMap.single("a", 1), out);
        pc.write(TextValue.of("second"), out);
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        assertEquals(ValueMap.single("a", 1), pc.read(in));
        assertEquals(TextValue.of("second"), pc.read(in));
        EOFException eof = assertThrows(EOFException.class, () -> pc.read(in));
        assertTrue(eof.getMessage().contains("connection closed"));

        ByteBuffer v1 = pc.encodeRaw(TextValue.of("x"));
        // reset returns the codec to version 2 with ISO-8859-1. The V1 value encoded just before
        // is then refused until switchVersion(1) is called.
        pc.reset();
        assertEquals(2, pc.getVersion());
        assertEquals("ISO-8859-1", pc.getCharset());
        IllegalArgumentException bad = assertThrows(IllegalArgumentException.class, () -> pc.decode(v1));
        assertTrue(bad.getMessage().contains("protocol-version"));
        pc.switchVersion((short) 1);
        // rewind puts the position back to 0, whatever the failed decode consumed.
        assertEquals(TextValue.of("x"), pc.decode(v1.rewind()));
        pc.setCharset("UTF-8");
        assertEquals(TextValue.of("é中"), pc.decode(pc.encodeRaw(TextValue.of("é中"))));
        assertThrows(IllegalArgumentException.class, () -> pc.setCharset("no-such-charset"));
        ProtocolCodec latin1 = ProtocolCodec.createV2();
        latin1.setCharset("latin1");
        assertEquals(TextValue.of("中文 café"), latin1.decode(latin1.encodeRaw(TextValue.of("中文 café"))));
        assertThrows(IllegalArgumentException.class, () -> ProtocolCodec.create((short) 3));
    }

    @Test
    void badFramesAreRejected() {
        ProtocolCodec pc = ProtocolCodec.createV2();
        ByteBuffer good = pc.encodeRaw(new IntValue(1));
        ByteBuffer flag = good.duplicate();
        // Offsets 0, 4 and 8 of a raw frame are overwritten in turn. Each corrupted field makes
        // decode throw IllegalArgumentException.
        flag.putInt(0, 5);
        assertTrue(assertThrows(IllegalArgumentException.class, () -> pc.decode(flag)).getMessage().contains("flag"));
        ByteBuffer type = pc.encodeRaw(new IntValue(1));
        type.putShort(4, (short) 9);
        assertTrue(assertThrows(IllegalArgumentException.class, () -> pc.decode(type)).getMessage().contains("type"));
        ByteBuffer unknown = pc.encodeRaw(new IntValue(1));
        unknown.put(8, (byte) 99);
        assertThrows(IllegalArgumentException.class, () -> pc.decode(unknown));
        ByteBuffer ext = ProtocolCodec.createV2().encodeRaw(new Point());
        // pc was built without a lookup, so it cannot decode the extension value encoded by the
        // other codec.
        assertThrows(IllegalArgumentException.class, () -> pc.decode(ext)); // no lookup

        byte[] framed = new byte[4 + good.remaining()];
        // Builds a length-prefixed frame by hand, then cuts off its last two bytes so the body
        // ends early.
        ByteBuffer.wrap(framed).putInt(good.remaining()).put(good);
        byte[] cut = Arrays.copyOf(framed, framed.length - 2);
        EOFException e = assertThrows(EOFException.class, () -> pc.read(new ByteArrayInputStream(cut)));
        assertTrue(e.getMessage().contains("unexpected end"));
        // Two bytes are fewer than the 4-byte length prefix.
        assertThrows(EOFException.class, () -> pc.read(new ByteArrayInputStream(new byte[] {0, 0})));
        ByteBuffer big = ByteBuffer.allocate(4).putInt(0x2000000);
        // Under the default limit, this length is refused with ProtocolException. Once the limit
        // is raised above it, the read proceeds and hits EOF, because no body follows.
        assertThrows(ProtocolException.class, () -> pc.read(new ByteArrayInputStream(big.array())));
        pc.setMaxSize(0x3000000);
        assertThrows(EOFException.class, () -> pc.read(new ByteArrayInputStream(big.array())));
    }

    @Test
    void byteCodecRoundTripsEveryLength() {
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) all[i] = (byte) i;
        // Round-trips each length from 0 to 7, then all 256 byte values at once.
        for (int n = 0; n <= 7; n++) {
            byte[] b = Arrays.copyOf(all, n);
            assertArrayEquals(b, ByteCodec.decodeBytes(ByteCodec.encodeBytes(b)));
        }
        String enc = ByteCodec.encodeBytes(all);
        assertArrayEquals(all, ByteCodec.decodeBytes(enc));
        // The text form differs from standard Base64 for the same bytes.
        assertNotEquals(java.util.Base64.getEncoder().encodeToString(all), enc);
        assertThrows(IllegalArgumentException.class, () -> ByteCodec.decodeBytes("ab/d"));
        assertThrows(IllegalArgumentException.class, () -> ByteCodec.decodeBytes("abc"));
        ValueMap m = ValueMap.single("k", "v");
        assertEquals(m, ByteCodec.decodeValue(ByteCodec.encodeValue(m)));
    }

    @Test
    void varUtilsEncodesPlainJavaValues() {
        Map struct = VarUtils.createStruct();
        List array = VarUtils.createArray();
        array.add("one");
        array.add(2L);
        array.add(Map.of("nested", true));
        struct.put("list", array);
        struct.put("name", "中文");
        struct.put("n", 5);
        struct.put("none", null);
        struct.put("d", 1.5);
        // A struct with a nested list, a map, Chinese text and a null entry comes back equal, and
        // the list keeps 2L as a Long.
        Object back = VarUtils.decodeCoremailData(VarUtils.encodeCoremailData(struct));
        assertEquals(struct, back);
        assertEquals(List.of("one", 2L, Map.of("nested", true)), ((Map) back).get("list"));
        // Spaces become +, & and = are percent-escaped, and 中 becomes its UTF-8 bytes, %E4%B8%AD.
        assertEquals("a+b%26c%3D%E4%B8%AD", VarUtils.simpleURLEncode("a b&c=中"));
        assertNull(VarUtils.simpleURLEncode(null));
    }
}
