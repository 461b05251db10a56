/*
 * Abstract string-keyed map of nodes. Subclasses supply storage through size, get, add, set, put,
 * remove, clear, cursor and keys. Bulk copies, typed helpers, equality, hashing, debug text and
 * java.util.Map views are built on those by walking a cursor. Among the static factories, empty
 * and single use KeyValueList, while newLinked, copy and multi-key maps use an insertion-ordered
 * LinkedValueMap.
 */
package teltabex.applib.api;

import java.util.Map;
import java.util.Set;

public abstract class ValueMap extends AbstractNode {

    final int typeId() {
        return 5;
    }

    final byte typeCode() {
        return 12;
    }

    public abstract void clear();

    public abstract int size();

    public boolean isEmpty() {
        return this.size() == 0;
    }

    /**
     * Copies entries with add, so keys that are already present are handled by the subclass's add;
     * putAll below uses put instead.
     */
    public void addAll(ValueMap another) {
        Cursor cursor = another.cursor();
        while (cursor.moveNext()) {
            this.add(cursor.key(), cursor.value());
        }
    }

    public void putAll(ValueMap another) {
        Cursor cursor = another.cursor();
        while (cursor.moveNext()) {
            this.put(cursor.key(), cursor.value());
        }
    }

    public final boolean addNull(String key) {
        return this.add(key, NullValue.NULL);
    }

    public final boolean add(String key, boolean val) {
        return this.add(key, BooleanValue.of(val));
    }

    public final boolean add(String key, int val) {
        return this.add(key, new IntValue(val));
    }

    /**
     * A null string is stored as NullValue.NULL instead of being rejected; the String put below
     * does the same.
     */
    public final boolean add(String key, String val) {
        return this.add(key, val != null ? TextValue.of(val) : NullValue.NULL);
    }

    public final AbstractNode put(String key, boolean val) {
        return this.put(key, BooleanValue.of(val));
    }

    public final AbstractNode put(String key, int val) {
        return this.put(key, new IntValue(val));
    }

    public final AbstractNode put(String key, String val) {
        return this.put(key, val != null ? TextValue.of(val) : NullValue.NULL);
    }

    public final ValueMap toValueMap() {
        return this;
    }

    public final ValueMap getMap() {
        return this;
    }

    public abstract AbstractNode get(String key);

    public abstract boolean add(String key, AbstractNode val);

    public abstract void set(String key, AbstractNode val);

    public abstract AbstractNode put(String key, AbstractNode val);

    /**
     * Returns the node already under the key. When there is none, the value is put and whatever
     * put returns is passed back.
     */
    public AbstractNode getOrPut(String key, AbstractNode val) {
        AbstractNode old = this.get(key);
        if (old == null) {
            old = this.put(key, val);
        }
        return old;
    }

    public abstract AbstractNode remove(String key);

    public abstract Cursor cursor();

    public String toString() {
        return this.asMap().toString();
    }

    protected void appendTo(StringBuilder sb, int ind, SensitiveFilter sf) {
        sb.append('[').append(typeName()).append(":(size=").append(size()).append("):...]");
        // Nesting deeper than ten levels stops after the header, so very deep or self-containing
        // maps do not recurse without end.
        if (ind > 10) {
            sb.append("(NestedTooDeep)");
            return;
        }
        sb.append(':');
        // Nested values receive the incremented depth, which drives both the depth limit and the
        // indentation.
        ++ind;
        Cursor cursor = this.cursor();
        while (cursor.moveNext()) {
            String key = cursor.key();
            AbstractNode val = cursor.value();
            sb.append('\n');
            // One tab per level below the top, so top-level entries, at ind 1 here, get no tabs.
            for (int i = ind - 1; i > 0; --i) {
                sb.append('\t');
            }
            sb.append(key).append(": ");
            // Only text values are offered to the filter; when redactField returns true, the value
            // itself is not appended.
            if (sf != null && val.isText()) {
                String sval = val.toString();
                if (sf.redactField(sb, key, sval)) {
                    continue;
                }
            }
            val.appendTo(sb, ind, sf);
            // Integer or long values under the keys fmask, flag or flags also get their bits
            // appended.
            if ((val.isInt() || val.isLong()) 
                    && (key.equals("fmask") 
                        || key.equals("flag") 
                        || key.equals("flags"))) {
                String bits = Long.toBinaryString(val.getLong());
                // binary digits in groups of four, the first group may be shorter
                int bs = (bits.length() + 3) % 4 + 1;
                sb.append("[#").append(bits.substring(0, bs));
                while (bs < bits.length()) {
                    sb.append('-');
                    sb.append(bits, bs, bs + 4);
                    bs += 4;
                }
                sb.append(']');
            }
        }
    }

    public final Map asMap() {
        return this.toMap(true);
    }

    public final Map toMap(boolean mutable) {
        return ValueMapView.wrap(this, mutable);
    }

    public static Map newMap() {
        return ValueMap.newLinked().toMap(true);
    }

    @Override
    public boolean equals(Object obj) {
        // Sizes must match, then each entry here must equal the node that another returns from
        // getNode for the same key, so order plays no part.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ValueMap)) {
            return false;
        }
        ValueMap another = (ValueMap) obj;
        if (another.size() != this.size()) {
            return false;
        }
        Cursor cursor = this.cursor();
        while(cursor.moveNext()) {
            String key = cursor.key();
            AbstractNode it = cursor.value();
            if (! it.equals(another.getNode(key))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Sums key hash XOR value hash over the entries, so the result does not depend on
        // iteration order, just as equals does not.
        int h = 0;
        Cursor en = this.cursor();
        while(en.moveNext()) {
            h += en.key().hashCode() ^ en.value().hashCode();
        }
        return h;
    }

    public ValueMap copy() {
        return new LinkedValueMap(this);
    }

    public abstract Set keys();

    public String[] keyArray() {
        // The array is sized from size() and filled in cursor order.
        String[] names = new String[this.size()];
        int index = 0;
        Cursor en = this.cursor();
        while(en.moveNext()) {
            names[index++] = en.key();
        }
        return names;
    }

    public static ValueMap newLinked() {
        return new LinkedValueMap();
    }

    public static ValueMap empty() {
        return KeyValueList.of(new Object[0]);
    }

    public static ValueMap ofNull(String key) {
        return ValueMap.single(key, NullValue.NULL);
    }

    /**
     * No keys gives the empty map, one key gives a single-entry KeyValueList, and more keys give a
     * LinkedValueMap; each key maps to NullValue.NULL.
     */
    public static ValueMap of(String... keys) {
        if (keys == null || keys.length == 0) {
            return ValueMap.empty();
        } else if (keys.length == 1) {
            return ValueMap.ofNull(keys[0]);
        }
        return ValueMap.ofKeys(keys);
    }

    public static ValueMap ofKeys(String... keys) {
        ValueMap v = ValueMap.newLinked();
        if (keys != null) {
            for (String k : keys) {
                // put replaces, so repeated keys collapse: ofKeys(a, b, a) holds the two keys a
                // and b.
                v.put(k, NullValue.NULL);
            }
        }
        return v;
    }

    public static ValueMap single(String key, Object val) {
        // A null key or value is rejected here rather than stored.
        if (key == null || val == null) {
            throw new IllegalArgumentException();
        }
        return KeyValueList.of(key, val);
    }

    /**
     * A map converts to a Map view over this same map with the requested mutability, not to a
     * copy.
     */
    @Override
    public Object asValue(boolean mutable) {
        return this.toMap(mutable);
    }

    @Override
    public Object getRawValue() {
        return this.asMap();
    }

}
