/*
 * Set view of a KeyValueList's keys: size, membership, removal and clearing go to the map, and
 * iteration uses the iterator of map.list().
 */
package teltabex.applib.api;

import java.util.AbstractSet;
import java.util.Iterator;

class KeySet extends AbstractSet {

    final KeyValueList map;

    KeySet(KeyValueList map) {
        this.map = map;
    }

    @Override
    public int size() {
        return this.map.size;
    }

    @Override
    public boolean contains(Object o) {
        // Non-String objects are never members.
        return o instanceof String && this.map.containsKey((String) o);
    }

    @Override
    public boolean remove(Object o) {
        return o instanceof String && this.map.remove((String) o) != null;
    }

    @Override
    public void clear() {
        this.map.clear();
    }

    @Override
    public Iterator iterator() {
        return this.map.list().iterator();
    }

}
