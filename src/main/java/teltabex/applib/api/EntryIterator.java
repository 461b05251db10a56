package teltabex.applib.api;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Adapts a Cursor to Iterator. One entry is read ahead so hasNext can be called repeatedly.
 */
class EntryIterator implements Iterator {

    final MapEntrySet owner;
    final Cursor iterator;
    private MapEntryView currentEntry;

    EntryIterator(MapEntrySet entries, Cursor iter) {
        this.owner = entries;
        this.iterator = iter;
    }

    public boolean hasNext() {
        if (this.currentEntry != null) {
            return true;
        }
        boolean hasNext = this.iterator.moveNext();
        if (hasNext) {
            // The entry view wraps the cursor itself and does not copy from it.
            this.currentEntry = new MapEntryView(this.owner.view, this.iterator);
        }
        return hasNext;
    }

    public Map.Entry nextEntry() {
        if (this.hasNext()) {
            MapEntryView entry = this.currentEntry;
            // Clearing it lets the next hasNext advance the cursor.
            this.currentEntry = null;
            return entry;
        }
        throw new NoSuchElementException();
    }

    public void remove() {
        if (!owner.view.isMutable()) {
            throw new UnsupportedOperationException();
        }
        // Removes the cursor's current entry. After a hasNext read-ahead, that is the entry read
        // ahead, not the last one returned.
        this.iterator.remove();
    }

    @Override
    public Object next() {
        return this.nextEntry();
    }
}
