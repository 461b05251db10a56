/*
 * Passes its backing array and flag unchanged to KeyValueList and overrides only the writing
 * methods, so lookups and cursors come from the parent class.
 */
package teltabex.applib.api;

/**
 * Read-only KeyValueList. Replacing, bulk changes and growth throw UnsupportedOperationException.
 */
final class ImmutableArrayMap extends KeyValueList {

    ImmutableArrayMap(Object[] arr, boolean fast) {
        super(arr, fast);
    }

    @Override
    public AbstractNode put(String k, AbstractNode v) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractNode setAt(int index, AbstractNode node) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void ensureCapacity(int min) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    /**
     * KeyList.removeRange delegates here, so range removal through the key list of this map also
     * throws.
     */
    @Override
    protected void removeRange(int from, int end) {
        throw new UnsupportedOperationException();
    }
}
