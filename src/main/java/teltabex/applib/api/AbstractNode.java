/*
 * Root of the value-node tree. Each subclass reports a one-byte type code, and the type tests,
 * typeName and CodecV1 all switch on it. Numeric and boolean accessors read getRawValue and narrow
 * it through the ValueConversions helpers; unsupported conversions throw IllegalStateException
 * carrying describe's text. Keyed lookups return null here, and getNode turns a miss into
 * NullValue.NULL, so only subclasses that override get answer them. valueOf builds nodes from
 * plain Java values recursively, and describe and toDebugString render through appendTo, which
 * containers override to nest their children.
 */
package teltabex.applib.api;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * Base of every value node. Conversions that a type does not support throw
 * IllegalStateException naming the node, like the ValueConversions helpers.
 */
public abstract class AbstractNode {

    static final ApiLogger LOG = ApiLogFactory.getLogger("com.teltabex.base.value");

    /**
     * Codes used here are 0 null, 1 boolean, 2 table, 3 int, 4 long, 5 double, 12 map and 13
     * extended. CodecV1 also reads 6, 8 and 14 as text, which typeName reports as TEXT through its
     * default branch.
     */
    abstract byte typeCode();

    int typeId() {
        return typeCode();
    }

    protected String typeName() {
        switch (typeCode()) {
            case 0: return "NULL";
            case 1: return "BOOL";
            case 2: return "TABLE";
            case 3: return "INT";
            case 4: return "LONG";
            case 5: return "DOUBLE";
            case 12: return "MAP";
            case 13: return "X";
            default: return "TEXT";
        }
    }

    public boolean isNull() {
        return typeCode() == 0;
    }

    public boolean isBoolean() {
        return typeCode() == 1;
    }

    public boolean isLookupTable() {
        return typeCode() == 2;
    }

    public boolean isInt() {
        return typeCode() == 3;
    }

    public boolean isLong() {
        return typeCode() == 4;
    }

    /**
     * Only codes 3 to 5 count, so a node with any other code is not a number here even if its raw
     * value is a Number.
     */
    public boolean isNumber() {
        return typeCode() >= 3 && typeCode() <= 5;
    }

    /**
     * Goes by class, not by code, so every TextValue counts whichever text code (6, 8 or 14) it
     * carries.
     */
    public boolean isString() {
        return this instanceof TextValue;
    }

    public final boolean isText() {
        return isString();
    }

    public abstract Object getRawValue();

    public Object asValue(boolean mutable) {
        return getRawValue();
    }

    /**
     * The raw value must be a Number. A Boolean, String or list raw value throws, and the message
     * names the wanted type plus the node's describe text.
     */
    private Number number(String type) {
        Object v = getRawValue();
        if (v instanceof Number) {
            return (Number) v;
        }
        throw new IllegalStateException("Not " + type + " type: " + describe());
    }

    private static boolean isDecimal(Number n) {
        return n instanceof Double || n instanceof Float;
    }

    public int intValue() {
        Number n = number("int");
        // Decimal values go through doubleToInt and integral ones through toInt on the long, so
        // range checks on a long or double are left to ValueConversions.
        return isDecimal(n) ? ValueConversions.doubleToInt(this, n.doubleValue())
                : ValueConversions.toInt(this, n.longValue());
    }

    public int asInt() {
        return intValue();
    }

    /**
     * Like asInt, but text is read as a number too.
     */
    public int asCount() {
        // Text goes through TextValue.toInt, so a text node "42" gives 42 here, where asInt would
        // throw because its raw value is a String.
        return isString() ? ((TextValue) this).toInt() : asInt();
    }

    public long longValue() {
        Number n = number("long");
        return isDecimal(n) ? ValueConversions.doubleToLong(this, n.doubleValue()) : n.longValue();
    }

    public long asLong() {
        return longValue();
    }

    public long toLong() {
        return longValue();
    }

    public double doubleValue() {
        return number("double").doubleValue();
    }

    public double asDouble() {
        return doubleValue();
    }

    public double asPreciseDouble() {
        return doubleValue();
    }

    public boolean booleanValue() {
        // Checks run in order: Boolean raw values directly, then text through stringToBoolean,
        // then numbers through longToBoolean. A double 0.5 is truncated to the long 0 before that
        // last step, and any other raw value throws from number.
        Object v = getRawValue();
        if (v instanceof Boolean) {
            return (Boolean) v;
        } else if (v instanceof String) {
            return ValueConversions.stringToBoolean(this, (String) v);
        }
        return ValueConversions.longToBoolean(this, number("boolean").longValue());
    }

    public boolean asBoolean() {
        return booleanValue();
    }

    public boolean getBoolean() {
        return asBoolean();
    }

    public int getInt() {
        return asInt();
    }

    public long getLong() {
        return asLong();
    }

    public double getDouble() {
        return asDouble();
    }

    /**
     * Gives the text form of any node; requireString is the strict variant that throws on non-text
     * nodes.
     */
    public String getString() {
        return toString();
    }

    public String requireString() {
        if (isString()) {
            return toString();
        }
        throw new IllegalStateException("Not string type: " + describe());
    }

    public int elementCount() {
        throw new IllegalStateException("Not table type: " + describe());
    }

    public AbstractNode elementAt(int index) {
        throw new IllegalStateException("Not table type: " + describe());
    }

    public ValueMap toValueMap() {
        throw new IllegalStateException("Not map type: " + describe());
    }

    public ValueMap getMap() {
        return toValueMap();
    }

    public AbstractNode get(String key) {
        return null;
    }

    public AbstractNode getNode(String key) {
        AbstractNode n = get(key);
        // Substituting the null node lets chained getters such as getInt(key) run NullValue's
        // conversions instead of failing with a NullPointerException.
        return n != null ? n : NullValue.NULL;
    }

    public boolean containsKey(String key) {
        return get(key) != null;
    }

    public int getInt(String key) {
        return getNode(key).getInt();
    }

    public boolean getBoolean(String key) {
        return getNode(key).getBoolean();
    }

    public String getStringOr(String key, String defaultValue) {
        AbstractNode n = get(key);
        // A missing key and a key holding the null node both give the default.
        return n == null || n.isNull() ? defaultValue : n.getString();
    }

    public ValueMap getMap(String key) {
        return getNode(key).getMap();
    }

    /**
     * Turns a plain Java value (null, text, number, boolean, Map, Collection or array) into a
     * node; a node, or a view over one, gives the node itself.
     */
    public static AbstractNode valueOf(Object o) {
        if (o == null) {
            return NullValue.NULL;
        } else if (o instanceof AbstractNode) {
            return (AbstractNode) o;
        } else if (o instanceof String) {
            return TextValue.of((String) o);
        } else if (o instanceof Boolean) {
            return BooleanValue.of((Boolean) o);
        } else if (o instanceof Byte) {
            return new ByteValue((Byte) o);
        } else if (o instanceof Short) {
            return new ShortValue((Short) o);
        } else if (o instanceof Integer) {
            return new IntValue((Integer) o);
        } else if (o instanceof Long) {
            return new LongValue((Long) o);
        } else if (o instanceof Float) {
            return new FloatValue((Float) o);
        } else if (o instanceof Double) {
            return new DoubleValue((Double) o);
        } else if (o instanceof ValueMapView) {
            return ((ValueMapView) o).source;
        } else if (o instanceof LookupTable.ListView) {
            return ((LookupTable.ListView) o).table;
        } else if (o instanceof Map) {
            // Keys become text via String.valueOf, and values are converted recursively, so nested
            // maps and lists become nested nodes.
            ValueMap m = ValueMap.newLinked();
            for (Iterator it = ((Map) o).entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                m.put(String.valueOf(e.getKey()), valueOf(e.getValue()));
            }
            return m;
        } else if (o instanceof Collection || o instanceof Object[]) {
            LookupTable t = new LookupTable();
            // Collections are copied through toArray. Only Object[] arrays are accepted, so a
            // primitive array such as int[] falls through to the exception.
            for (Object e : o instanceof Collection ? ((Collection) o).toArray() : (Object[]) o) {
                t.add(valueOf(e));
            }
            return t;
        }
        throw new IllegalArgumentException("Unsupported value type: " + o.getClass().getName());
    }

    /**
     * Full text form; maps list their entries on indented lines.
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        appendTo(sb, 0, null);
        return sb.toString();
    }

    /**
     * Like the typed form of describe, with passwords masked.
     */
    public String toDebugString() {
        StringBuilder sb = new StringBuilder();
        appendTo(sb, 0, SensitiveDataMasker.INSTANCE);
        return sb.toString();
    }

    /**
     * Leaf form "[TYPE:text]": a BooleanValue true gives "[BOOL:true]". Containers override this
     * to use level and mask for their children.
     */
    protected void appendTo(StringBuilder sb, int level, SensitiveFilter mask) {
        sb.append('[').append(typeName()).append(':').append(this).append(']');
    }

    /**
     * Nodes of one type are equal when their values are; numbers compare by their text so the
     * byte, short and float forms match the int and double ones.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Different type codes never compare equal, so an IntValue 1 (code 3) and a LongValue 1
        // (code 4) differ.
        if (!(obj instanceof AbstractNode) || ((AbstractNode) obj).typeCode() != typeCode()) {
            return false;
        }
        Object v = getRawValue();
        return v instanceof Number ? toString().equals(obj.toString())
                : Objects.equals(v, ((AbstractNode) obj).getRawValue());
    }

    @Override
    public int hashCode() {
        Object v = getRawValue();
        // Numbers hash their text, just as equals compares it, so equal nodes get equal hashes.
        return v instanceof Number ? toString().hashCode() : Objects.hashCode(v);
    }
}
