/*
 * Tests for the value tree: ValueMap and KeyValueList holding typed nodes such as IntValue,
 * LongValue, TextValue and NullValue. They cover how add, put and set differ on an existing key,
 * equality that ignores insertion order, and immutable factory maps. They also cover Java Map
 * views that convert values both ways and write through, conversions that fail with
 * IllegalStateException, and the masking done by toDebugString.
 */
package teltabex.applib.api;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ValueTreeTest {

    @Test
    void buildsReadsAndComparesMaps() {
        ValueMap m = ValueMap.newLinked();
        m.add("n", 5);
        m.add("s", "text");
        m.add("b", true);
        // put takes a node directly; 1L << 40 is 1099511627776, out of int range, so it needs a
        // LongValue.
        m.put("l", new LongValue(1L << 40));
        m.add("n", 6); // add keeps the first value
        assertEquals(5, m.getInt("n"));
        assertEquals(1L << 40, m.getNode("l").getLong());
        assertTrue(m.getBoolean("b"));
        assertEquals("text", m.getStringOr("s", "x"));
        assertEquals("x", m.getStringOr("missing", "x"));
        // A missing key yields the shared NullValue.NULL rather than null, and getInt on it gives
        // 0.
        assertSame(NullValue.NULL, m.getNode("missing"));
        assertEquals(0, m.getInt("missing"));

        ValueMap other = ValueMap.newLinked();
        other.put("s", "text");
        other.put("l", new LongValue(1L << 40));
        other.put("b", true);
        other.put("n", 5);
        // other holds the same entries in a different order, so equality and hash code ignore
        // insertion order.
        assertEquals(m, other);
        assertEquals(m.hashCode(), other.hashCode());
        // put replaces n, where add would have kept the 5.
        other.put("n", 7);
        assertNotEquals(m, other);
    }

    @Test
    void repeatedSetCollectsALookupTable() {
        ValueMap m = ValueMap.newLinked();
        // Each set on an existing key appends, so the value becomes a lookup table of all three.
        m.set("k", TextValue.of("a"));
        m.set("k", TextValue.of("b"));
        m.set("k", new IntValue(3));
        AbstractNode k = m.get("k");
        assertTrue(k.isLookupTable());
        assertEquals(3, k.elementCount());
        // asMap shows the table as a list of plain Java values, with the IntValue becoming 3.
        assertEquals(Arrays.asList("a", "b", 3), m.asMap().get("k"));
    }

    @Test
    void keyValueListAndFactoryMaps() {
        ValueMap single = ValueMap.single("a", 1);
        assertEquals(1, single.getInt("a"));
        // single builds an immutable map: set, put and setAt all throw.
        assertThrows(UnsupportedOperationException.class, () -> single.set("b", new IntValue(2)));
        ValueMap of = ValueMap.of("x", "y");
        // of takes its arguments as keys, each mapped to null, so two arguments give two entries.
        assertTrue(of.get("x").isNull());
        assertEquals(2, of.size());
        KeyValueList kvl = new KeyValueList();
        kvl.add("a", new IntValue(1));
        kvl.add("a", new IntValue(2)); // a list keeps repeated keys
        assertEquals(2, kvl.size());
        assertEquals(1, kvl.getInt("a"));
        // An empty KeyValueList equals the empty ValueMap, so equality does not depend on the
        // implementation.
        assertEquals(ValueMap.empty(), new KeyValueList());
        assertThrows(UnsupportedOperationException.class, () -> single.put("a", new IntValue(2)));
        // The cast succeeds, so single is a KeyValueList.
        assertThrows(UnsupportedOperationException.class, () -> ((KeyValueList) single).setAt(0, new IntValue(2)));
        assertEquals(1, single.getInt("a"));
    }

    @Test
    void mapViewsConvertAndWriteThrough() {
        ValueMap m = ValueMap.newLinked();
        Map view = m.asMap();
        // Writes through the view convert Java values to nodes: a number, a nested Map and a List.
        view.put("n", 4);
        view.put("inner", Map.of("s", "t"));
        view.put("list", List.of(1, "two"));
        assertEquals(4, m.getInt("n"));
        assertEquals("t", m.getMap("inner").getStringOr("s", null));
        // Reading back through the view converts the node list to an equal Java List.
        assertEquals(List.of(1, "two"), view.get("list"));
        // The resulting map and its nested list both reject changes.
        Map readOnly = m.toMap(false);
        assertEquals(4, readOnly.get("n"));
        assertThrows(UnsupportedOperationException.class, () -> readOnly.put("n", 5));
        assertThrows(UnsupportedOperationException.class, () -> ((List) readOnly.get("list")).add(3));
        // copy is independent: removing n from it leaves the original's 4.
        ValueMap copy = m.copy();
        copy.remove("n");
        assertEquals(4, m.getInt("n"));
        KeyValueList kvl = new KeyValueList();
        kvl.add("a", new IntValue(1));
        kvl.add("b", new IntValue(2));
        // The same iterator removal is checked on both the linked map and the list implementation.
        for (ValueMap map : new ValueMap[] {m, kvl}) {
            Iterator it = map.asMap().entrySet().iterator();
            Object first = ((Map.Entry) it.next()).getKey();
            assertTrue(it.hasNext());
            it.remove(); // removes the entry last returned
            assertFalse(map.containsKey((String) first), first + " in " + map);
        }
    }

    @Test
    void conversionsFailNamingTheNode() {
        ValueMap m = ValueMap.newLinked();
        m.put("s", "abc");
        m.put("big", new LongValue(1L << 40));
        m.put("d", new DoubleValue(2.9));
        // Text that is not a number fails, and the message quotes the offending text.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> m.getInt("s"));
        assertTrue(e.getMessage().contains("abc"), e.getMessage());
        // 2^40 exceeds the int range, so narrowing fails instead of wrapping.
        assertThrows(IllegalStateException.class, () -> m.getInt("big"));
        assertThrows(IllegalStateException.class, () -> new IntValue(2).asBoolean());
        assertThrows(IllegalStateException.class, () -> TextValue.of("maybe").booleanValue());
        assertThrows(IllegalStateException.class, () -> TextValue.of("x").toValueMap());
        // A double narrows by dropping the fraction: 2.9 gives 2.
        assertEquals(2, m.getInt("d"));
        assertEquals(12, TextValue.of("12").asCount());
        assertTrue(TextValue.of("true").booleanValue());
        // A LongValue of 1 is true under booleanValue, while asBoolean on an IntValue fails above.
        assertTrue(new LongValue(1).booleanValue());
    }

    @Test
    void describeAndMaskedDebugString() {
        ValueMap m = ValueMap.newLinked();
        m.put("user", "bob");
        m.put("password", "secret");
        m.put("attrs", "a=1&pass=hidden&b=2");
        m.put("flags", 10);
        String shown = m.describe();
        // describe prints values as stored, the password included.
        assertTrue(shown.contains("secret"), shown);
        String debug = m.toDebugString();
        // toDebugString masks the password entry and also the pass field nested inside the attrs
        // form text, while user and b=2 stay visible.
        assertFalse(debug.contains("secret"), debug);
        assertFalse(debug.contains("hidden"), debug);
        assertTrue(debug.contains("bob") && debug.contains("b=2"), debug);
        // The integer 10 appears as [#1010], its binary digits.
        assertTrue(debug.contains("[#1010]"), debug);
    }
}
