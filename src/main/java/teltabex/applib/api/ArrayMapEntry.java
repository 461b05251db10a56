/*
 * Holds a key, a value and a slot index read from a KeyValueList at one moment, as a Map.Entry.
 * Reads return the held copies. replaceValue writes back through setAt only while the slot still
 * holds the very same node instance; otherwise it throws ConcurrentModificationException.
 */
package teltabex.applib.api;

import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.Objects;

class ArrayMapEntry implements Map.Entry {

    private AbstractNode value;
    private String key;
    private int index;
    final KeyValueList map;

    ArrayMapEntry(KeyValueList map, int idx, String k, AbstractNode v) {
        this.map = map;
        this.index = idx;
        this.key = k;
        this.value = v;
    }

    public String key() {
        return this.key;
    }

    public AbstractNode value() {
        return this.value;
    }

    public AbstractNode replaceValue(AbstractNode newVal) {
        try {
            AbstractNode oldVal = this.value;
            // This is an identity check, so a slot that was shifted or replaced no longer matches
            // the held node.
            if (this.map.valueAt(this.index) != oldVal) {
                throw new ConcurrentModificationException();
            }
            this.map.setAt(this.index, newVal);
            this.value = newVal;
            return oldVal;
        } catch (IndexOutOfBoundsException e) {
            throw new ConcurrentModificationException();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Map.Entry)) {
            return false;
        }
        Map.Entry cursor = (Map.Entry) obj;
        // Equality uses only key and value, so this entry can equal an entry from another Map
        // implementation.
        return Objects.equals(this.key, cursor.getKey())
                && Objects.equals(this.value, cursor.getValue());
    }

    @Override
    public int hashCode() {
        int keyHash = this.key == null ? 0 : this.key.hashCode();
        int valueHash = this.value == null ? 0 : this.value.hashCode();
        // Key hash XOR value hash, with null counting as 0, as the Map.Entry contract requires.
        return keyHash ^ valueHash;
    }

    public String toString() {
        return key + "=" + value;
    }

    @Override
    public Object getKey() {
        return this.key();
    }

    @Override
    public Object getValue() {
        return this.value();
    }

    @Override
    public Object setValue(Object newValue) {
        // A value that is not an AbstractNode fails the cast with ClassCastException.
        return this.replaceValue((AbstractNode) newValue);
    }

}
