package teltabex.applib.api;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Adapts a Cursor to Iterator. hasNext asks the cursor without moving it, so remove deletes the
 * entry last returned.
 */
class EntryIterator implements Iterator {

    final MapEntrySet owner;
    final Cursor iterator;

    EntryIterator(MapEntrySet entries, Cursor iter) {
        this.owner = entries;
        this.iterator = iter;
    }

    public boolean hasNext() {
        return this.iterator.hasNext();
    }

    public Map.Entry nextEntry() {
        if (this.iterator.moveNext()) {
            return new MapEntryView(this.owner.view, this.iterator);
        }
        throw new NoSuchElementException();
    }

    public void remove() {
        if (!owner.view.isMutable()) {
            throw new UnsupportedOperationException();
        }
        this.iterator.remove();
    }

    @Override
    public Object next() {
        return this.nextEntry();
    }
}
