/*
 * Holds child nodes in an ArrayList and exposes them three ways. elementCount and elementAt serve
 * code that walks nodes, getRawValue gives a read-only List of the nodes themselves, and asValue
 * gives a ListView that converts each element when read. toString prints through the read-only
 * view, and appendTo prints each element on its own numbered, indented line, cutting off past ten
 * levels.
 */
package teltabex.applib.api;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * List node. A key set repeatedly in a LinkedValueMap collects its values in one of these.
 */
public class LookupTable extends AbstractNode {

    private final List elements;

    public LookupTable() {
        elements = new ArrayList();
    }

    public LookupTable(int capacity) {
        elements = new ArrayList(capacity);
    }

    @Override
    byte typeCode() {
        return 2;
    }

    /**
     * Null is refused here, and ListView's writers turn null into NullValue.NULL through valueOf,
     * so the list never holds null.
     */
    public void add(AbstractNode node) {
        if (node == null) {
            throw new IllegalArgumentException();
        }
        elements.add(node);
    }

    @Override
    public int elementCount() {
        return elements.size();
    }

    @Override
    public AbstractNode elementAt(int index) {
        return (AbstractNode) elements.get(index);
    }

    @Override
    public Object getRawValue() {
        // A read-only wrapper, not a copy, so later adds show through it.
        return Collections.unmodifiableList(elements);
    }

    @Override
    public Object asValue(boolean mutable) {
        return new ListView(this, mutable);
    }

    @Override
    public String toString() {
        // AbstractList's toString reads each element through get, so elements print in their
        // converted form.
        return asValue(false).toString();
    }

    @Override
    protected void appendTo(StringBuilder sb, int ind, SensitiveFilter sf) {
        sb.append('[').append(typeName()).append(":(size=").append(elements.size()).append(")]");
        // Past ten levels only the header is printed, so a deeply nested table stops growing the
        // output.
        if (ind > 10) {
            sb.append("(NestedTooDeep)");
            return;
        }
        sb.append(':');
        ++ind;
        for (int i = 0; i < elements.size(); i++) {
            sb.append('\n');
            // Top-level children get no tabs, since ind is 1 after the increment; each nested
            // table adds one tab for its own children.
            for (int t = ind - 1; t > 0; --t) {
                sb.append('\t');
            }
            sb.append(i).append(": ");
            elementAt(i).appendTo(sb, ind, sf);
        }
    }

    /**
     * List view of a table; elements are converted out of nodes as they are read, and the mutable
     * form writes through, wrapping what it is given.
     */
    static final class ListView extends AbstractList {

        final LookupTable table;
        private final boolean mutable;

        ListView(LookupTable table, boolean mutable) {
            this.table = table;
            this.mutable = mutable;
        }

        @Override
        public Object get(int index) {
            // Converts on every read, and in the mutable form a nested table comes back as a
            // writable view too.
            return table.elementAt(index).asValue(mutable);
        }

        @Override
        public int size() {
            return table.elements.size();
        }

        @Override
        public Object set(int index, Object o) {
            checkMutable();
            // The new value is wrapped through valueOf, and the replaced element is returned in
            // converted form.
            return ((AbstractNode) table.elements.set(index, AbstractNode.valueOf(o))).asValue(mutable);
        }

        @Override
        public void add(int index, Object o) {
            checkMutable();
            table.elements.add(index, AbstractNode.valueOf(o));
        }

        @Override
        public Object remove(int index) {
            checkMutable();
            return ((AbstractNode) table.elements.remove(index)).asValue(mutable);
        }

        /**
         * AbstractList's add(Object) and clear both go through add(int, Object) and remove(int),
         * so the read-only view refuses them as well.
         */
        private void checkMutable() {
            if (!mutable) {
                throw new UnsupportedOperationException();
            }
        }
    }
}
