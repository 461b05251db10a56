/*
 * Walks a KeyValueList by position, handing out keys, values and entries and removing entries in
 * place. The cursor starts before the first slot, and moveNext must succeed before key, value or
 * remove, because each of them calls checkValid first. remove stores the removed slot as a
 * negative index, so the next step lands on the entry that slid down into that slot.
 */
package teltabex.applib.api;

import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.NoSuchElementException;

class ArrayMapCursor implements Cursor {

    final KeyValueList map;
    /**
     * Is -1 before the first step, 0 to size-1 while on an entry, and size once the cursor is
     * exhausted.
     */
    int index;

    ArrayMapCursor(KeyValueList map) {
        this.map = map;
        index = -1;
    }

    // a negative index below -1 marks a position whose entry was removed
    private boolean step(boolean approve) {
        int idx;
        if (index < -1) {
            // After removing slot 2 the index is -3, so the next step gives idx 2, which is the
            // entry that moved down into that slot.
            idx = -index - 1;
        } else if(index >= map.size()) {
            return false;
        } else {
            idx = index + 1;
        }
        if (approve) {
            index = idx;
        }
        return idx != map.size();
    }

    @Override
    public boolean hasNext() {
        // Works out the next position without storing it, so repeated calls never advance the
        // cursor.
        return step(false);
    }

    public Map.Entry nextEntry() {
        if (moveNext()) {
            // The entry holds its own key and value read at this moment.
            return new ArrayMapEntry(this.map, this.index, this.key(), this.value());
        }
        throw new NoSuchElementException();
    }

    @Override
    public boolean moveNext() {
        return step(true);
    }

    @Override
    public String key() {
        this.checkValid();
        try {
            return this.map.keyAt(this.index);
        } catch (IndexOutOfBoundsException e) {
            // An index out of range here means the list shrank under the cursor.
            throw new ConcurrentModificationException();
        }
    }

    @Override
    public AbstractNode value() {
        this.checkValid();
        try {
            return this.map.valueAt(this.index);
        } catch (IndexOutOfBoundsException e) {
            throw new ConcurrentModificationException();
        }
    }

    @Override
    public void remove() {
        this.checkValid();
        try {
            this.map.takeAt(this.index);
            this.index = -this.index - 1;
        } catch (IndexOutOfBoundsException e) {
            throw new ConcurrentModificationException();
        }
    }

    void checkValid() {
        if (this.index < 0 || this.index >= this.map.size()) {
            throw new IllegalStateException();
        }
    }

    @Override
    public Object next() {
        return nextEntry();
    }

}
