/*
 * Wraps an iterator over LinkedHashMap entries as a Cursor. moveNext stores the entry it reads in
 * current, and key and value read from it. Before the first moveNext, or after remove, key, value
 * and remove throw IllegalStateException, so remove cannot run twice on one entry.
 */
package teltabex.applib.api;

import java.util.Iterator;
import java.util.Map;

class LinkedCursor implements Cursor {

    final LinkedValueMap owner;
    final Iterator iterator;
    private Map.Entry current;

    LinkedCursor(LinkedValueMap owner, Iterator iterator) {
        this.owner = owner;
        this.iterator = iterator;
    }

    public boolean hasNext() {
        return this.iterator.hasNext();
    }

    public Map.Entry nextEntry() {
        // Returns the raw entry without setting current, so key and value keep reporting the entry
        // from the last moveNext.
        return (Map.Entry) this.iterator.next();
    }

    public boolean moveNext() {
        if (this.hasNext()) {
            this.current = this.nextEntry();
            return true;
        }
        return false;
    }

    public String key() {
        if (this.current != null) {
            return (String) this.current.getKey();
        }
        throw new IllegalStateException();
    }

    public AbstractNode value() {
        if (this.current != null) {
            return (AbstractNode) this.current.getValue();
        }
        throw new IllegalStateException();
    }

    public void remove() {
        if (this.current != null) {
            // Removal goes through the entry iterator, which LinkedHashMap permits during
            // iteration.
            this.iterator.remove();
            this.current = null;
        } else {
            throw new IllegalStateException();
        }
    }

    @Override
    public Object next() {
        return this.nextEntry();
    }
}
