/*
 * Exposes the keys of a KeyValueList as a List whose size, reads and removals go straight to the
 * map. add and set are not overridden, so AbstractList throws UnsupportedOperationException for
 * them.
 */
package teltabex.applib.api;

import java.util.AbstractList;

class KeyList extends AbstractList {

    final KeyValueList map;

    KeyList(KeyValueList map) {
        this.map = map;
    }

    public int size() {
        return this.map.size;
    }

    /**
     * Non-String arguments give false here, and -1 from indexOf, instead of a ClassCastException.
     */
    public boolean contains(Object obj) {
        return obj instanceof String && this.map.containsKey((String) obj);
    }

    public boolean remove(Object obj) {
        return obj instanceof String && this.map.remove((String) obj) != null;
    }

    public void clear() {
        this.map.clear();
    }

    public String keyAt(int index) {
        return this.map.keyAt(index);
    }

    public int indexOf(Object obj) {
        return obj instanceof String ? this.map.indexOfKey((String) obj) : -1;
    }

    public String removeAt(int index) {
        // The key is read first because removal shifts later entries down into this index.
        String value = this.map.keyAt(index);
        this.map.removeAt(index);
        return value;
    }

    @Override
    protected void removeRange(int from, int end) {
        this.map.removeRange(from, end);
    }

    @Override
    public Object remove(int index) {
        return this.removeAt(index);
    }

    @Override
    public Object get(int index) {
        return this.keyAt(index);
    }
}
