/*
 * Null node whose accessors return neutral defaults instead of throwing: false, zero, an empty
 * string, and empty buffers, arrays, lists and map. Dates, timestamps, optMap, get, asValue and
 * the raw value are null. ValueMap stores the shared instance NULL for keys given without a value.
 */
package teltabex.applib.api;

import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

public class NullValue extends AbstractNode {

    public static final NullValue NULL = new NullValue();

    public static NullValue getNull() {
        return NULL;
    }

    final int typeId() {
        return 0;
    }

    final byte typeCode() {
        return 0;
    }

    @Override
    public Object getRawValue() {
        return null;
    }

    @Override
    public Object asValue(boolean flag) {
        return null;
    }

    @Override
    public int elementCount() {
        return 0;
    }

    /**
     * Every index returns this node, so element access on a null never goes out of range.
     */
    public AbstractNode elementAt(int idx) {
        return this;
    }

    public List elements() {
        return Collections.emptyList();
    }

    public boolean getBoolean() {
        return false;
    }

    public int getInt() {
        return 0;
    }

    public long getLong() {
        return 0L;
    }

    public String getString() {
        return "";
    }

    public double getDouble() {
        return 0.0d;
    }

    public Date getDate() {
        return null;
    }

    public Timestamp getTimestamp() {
        return null;
    }

    public long getTimeMillis() {
        return 0L;
    }

    /**
     * Each call allocates a new zero-length buffer.
     */
    public ByteBuffer getBuffer() {
        return ByteBuffer.allocate(0);
    }

    public byte[] getBytes() {
        return new byte[0];
    }

    public ValueMap getMap() {
        return ValueMap.empty();
    }

    /**
     * The defaulted getters hand back the caller's default unchanged; for example getInt(7)
     * returns 7.
     */
    public int getInt(int i) {
        return i;
    }

    public String getString(String str) {
        return str;
    }

    public ValueMap optMap() {
        return null;
    }

    /**
     * getNode returns this node so chained lookups keep yielding NULL, while get below returns
     * Java null.
     */
    public AbstractNode getNode(String key) {
        return this;
    }

    public AbstractNode get(String key) {
        return null;
    }

    public String toString() {
        return "";
    }

    public boolean isEmpty() {
        return true;
    }

    protected void appendTo(StringBuilder sb, int depth, SensitiveFilter sf) {
        sb.append('[').append(typeName()).append(']');
    }

}
