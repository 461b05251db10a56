/*
 * Writable map view: puts turn the Java object into a node with AbstractNode.valueOf. put and
 * remove return the replaced node converted to a mutable value, or null.
 */
package teltabex.applib.api;

class MutableValueMapView extends ValueMapView {

    MutableValueMapView(ValueMap v) {
        super(v);
    }

    public Object putValue(String key, Object val) {
        AbstractNode n = AbstractNode.valueOf(val);
        AbstractNode old = this.source.put(key, n);
        return old == null ? null : old.asValue(this.isMutable());
    }

    public void clear() {
        this.source.clear();
    }

    public Object remove(Object key) {
        if (!(key instanceof String)) {
            // A non-String key leaves the map untouched.
            return null;
        }
        AbstractNode old = source.remove((String) key);
        return old == null ? null : old.asValue(this.isMutable());
    }

    public Object put(Object key, Object value) {
        // A non-String key fails this cast with ClassCastException.
        return this.putValue((String) key, value);
    }

}
