/*
 * Map entry over a ValueMapView position. The key, and the node converted to a plain value
 * according to the map's mutability, are read once when the entry is made. setValue writes back
 * through the map, wrapping the new value as a node. equals and hashCode follow the Map.Entry
 * contract, so entries compare equal to any Map.Entry with the same key and value.
 */
package teltabex.applib.api;

import java.util.Map;

class MapEntryView implements Map.Entry
{
    private String key;
    private Object value;
    final ValueMapView map;

    MapEntryView(ValueMapView map, Cursor cursor)
    {
        this.map = map;
        this.key = cursor.key();
        this.value = cursor.value().asValue(map.isMutable());
    }

    public String getKeyName() { return key; }

    @Override
    public Object getValue() { return value; }

    @Override
    public Object setValue(Object value) {
        // Returns whatever the map's put reports as the old value, while the entry itself keeps
        // the unwrapped new value.
        Object oldValue = this.map.put(this.key, AbstractNode.valueOf(value));
        this.value = value;
        return oldValue;
    }

    @Override
    public boolean equals(Object rhs) {
        if (!(rhs instanceof Map.Entry)) return false;
        Map.Entry other = (Map.Entry)rhs;
        return ValueMapView.nullSafeEquals(this.key, other.getKey())
            && ValueMapView.nullSafeEquals(this.value, other.getValue());
    }

    @Override
    public int hashCode() {
        // XOR of the key and value hashes, as Map.Entry requires, so it agrees with equals.
        return (this.key == null ? 0 : this.key.hashCode())
            ^ (this.value == null ? 0 : this.value.hashCode());
    }

    @Override
    public String toString() {
        return this.key+"="+this.value;
    }

    @Override
    public Object getKey() {
        return getKeyName();
    }
}
