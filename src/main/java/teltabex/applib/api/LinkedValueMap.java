/*
 * ValueMap stored in a LinkedHashMap, so cursors and keys follow insertion order and a key that is
 * put again keeps its place. put, add and set reject a null key or value with
 * IllegalArgumentException. add stores only under an absent key, put replaces, and set keeps every
 * value given for a key. Cursors iterate the live entry set, so removing through a cursor changes
 * this map.
 */
package teltabex.applib.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

class LinkedValueMap extends ValueMap {

    private final Map entries;

    LinkedValueMap() {
        this.entries = new LinkedHashMap();
    }

    LinkedValueMap(ValueMap another) {
        // Another LinkedValueMap is copied in one step; any other ValueMap is read entry by entry
        // through its cursor.
        if (another instanceof LinkedValueMap) {
            this.entries = new LinkedHashMap(((LinkedValueMap) another).entries);
            return;
        }
        Map copy = new LinkedHashMap(another.size());
        Cursor cursor = another.cursor();
        while(cursor.moveNext()) {
            copy.put(cursor.key(), cursor.value());
        }
        this.entries = copy;
    }

    @Override
    protected String typeName() {
        return "MAP";
    }

    public void clear() {
        this.entries.clear();
    }

    public int size() {
        return this.entries.size();
    }

    public AbstractNode get(String key) {
        return (AbstractNode) this.entries.get(key);
    }

    public AbstractNode put(String k, AbstractNode value) {
        if (k != null && value != null) {
            return (AbstractNode) this.entries.put(k, value);
        }
        throw new IllegalArgumentException();
    }

    public AbstractNode getOrPut(String key, AbstractNode value) {
        // putIfAbsent returns the node already present, or null when the value was stored.
        return (AbstractNode) this.entries.putIfAbsent(key, value);
    }

    public AbstractNode remove(String key) {
        return (AbstractNode) this.entries.remove(key);
    }

    public ValueMap copy() {
        return new LinkedValueMap(this);
    }

    public boolean containsKey(String k) {
        return this.entries.containsKey(k);
    }

    public boolean add(String k, AbstractNode n) {
        if (k != null && n != null) {
            return getOrPut(k, n) == null;
        }
        throw new IllegalArgumentException();
    }

    // a repeated key collects all its values in a LookupTable
    public void set(String key, AbstractNode n) {
        if (key == null || n == null) {
            throw new IllegalArgumentException();
        }
        // Example: set(a, x) then set(a, y) leaves a LookupTable holding x and y, and a third
        // set(a, z) adds z to that same table.
        AbstractNode old = (AbstractNode) this.entries.put(key, n);
        if (old == null) {
            return;
        }
        if (old.isLookupTable()) {
            ((LookupTable) old).add(n);
            // The put above replaced the table with n, so the table is stored back under the key.
            this.entries.put(key, old);
        } else {
            LookupTable table = new LookupTable();
            table.add(old);
            table.add(n);
            this.entries.put(key, table);
        }
    }

    public Cursor cursor() {
        return new LinkedCursor(this, this.entries.entrySet().iterator());
    }

    /**
     * This is the LinkedHashMap's own key set, so removing from it removes entries here.
     */
    public Set keys() {
        return this.entries.keySet();
    }

}
