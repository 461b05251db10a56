/*
 * Entry-set view behind ValueMapView: size and iteration read the source ValueMap on every call,
 * and each iterator wraps a fresh cursor. Writes check the view's mutability first and throw
 * UnsupportedOperationException on a read-only view.
 */
package teltabex.applib.api;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

class MapEntrySet extends AbstractSet {

    final ValueMapView view;

    MapEntrySet(ValueMapView view) {
        this.view = view;
    }

    @Override
    public int size() {
        return view.source.size();
    }

    @Override
    public Iterator iterator() {
        Cursor iter = view.source.cursor();
        return new EntryIterator(this, iter);
    }

    @Override
    public boolean contains(Object o) {
        if (!(o instanceof Map.Entry)) {
            return false;
        }
        Map.Entry en = (Map.Entry) o;
        if (!(en.getKey() instanceof String)) {
            return false;
        }
        AbstractNode val = view.source.get((String) en.getKey());
        if (val == null) {
            return false;
        }
        // The stored node is converted with the view's mutability before comparing, because this
        // view's entries expose converted values, not nodes.
        return ValueMapView.nullSafeEquals(val.asValue(view.isMutable()), en.getValue());
    }

    @Override
    public boolean remove(Object o) {
        if (!view.isMutable()) {
            throw new UnsupportedOperationException();
        }
        // An entry is removed only when its key is present with an equal value.
        return this.contains(o) && view.source.remove((String) ((Map.Entry) o).getKey()) != null;
    }

    @Override
    public void clear() {
        if (!view.isMutable()) {
            throw new UnsupportedOperationException();
        }
        view.source.clear();
    }
}
