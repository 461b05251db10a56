/*
 * Adapts a ValueMap to java.util.Map. Reads go to the source, and each node is converted with
 * asValue using the view's mutability, which the runtime class alone decides. Without the
 * MutableValueMapView overrides, AbstractMap's put throws UnsupportedOperationException.
 */
package teltabex.applib.api;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

class ValueMapView extends AbstractMap {

    ValueMap source;
    /**
     * Created on the first entrySet call and then reused; it reads through to source, so it cannot
     * go stale.
     */
    private transient Set entrySetCache;

    ValueMapView(ValueMap v) {
        if (v == null) {
            throw new NullPointerException();
        }
        this.source = v;
    }

    public int size() {
        return source.size();
    }

    public boolean containsKey(Object key) {
        return key instanceof String && source.containsKey((String) key);
    }

    public Object get(Object key) {
        if (key instanceof String) {
            return source.getNode((String) key).asValue(this.isMutable());
        }
        // Non-String keys find nothing.
        return null;
    }

    public Set keySet() {
        // Returns the source's own key set rather than an AbstractMap-built view.
        return source.keys();
    }

    public Set entrySet() {
        if (entrySetCache == null) {
            entrySetCache = new MapEntrySet(this);
        }
        return entrySetCache;
    }

    final boolean isMutable() {
        return this instanceof MutableValueMapView;
    }

    static Map wrap(ValueMap target, boolean mutable) {
        return mutable ? new MutableValueMapView(target) : new ValueMapView(target);
    }

    static boolean nullSafeEquals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
