/*
 * An ordered map from String keys to AbstractNode values, stored as one flat array of key-value
 * pairs and searched linearly. set and add append without looking for an existing key, so
 * duplicates can occur; get, put, remove and containsKey act on the first match. Positional
 * methods take pair indexes, not array offsets.
 */
package teltabex.applib.api;

import java.util.List;
import java.util.Set;

public class KeyValueList extends ValueMap
{
  // keys and values interleaved: key at 2*i, value at 2*i + 1
  private Object[] entries;
  /**
   * Number of pairs in use, not array slots.
   */
  int size;
  private boolean ignoreCase;

  public KeyValueList() { entries = new Object[8]; }

  /**
   * Uses the given array directly without copying; with an odd length, the last element lies
   * outside size.
   */
  KeyValueList(Object[] pairs, boolean ignoreCase)
  {
    entries = pairs;
    this.ignoreCase = ignoreCase;
    size = pairs.length >> 1;
  }

  @Override protected String typeName() { return "KVL"; }

  @Override public boolean add(String k, AbstractNode v) { set(k, v); return true; }

  @Override public void set(String k, AbstractNode v)
  {
    if(k == null || v == null) throw new IllegalArgumentException();
    ensureCapacity(size + 1);
    entries[size << 1] = k;
    entries[(size << 1) + 1] = v;
    size++;
  }

  public void ensureCapacity(int count)
  {
    // Grows to the larger of the needed length and double the current length: with 8 slots holding
    // 4 pairs, adding a fifth pair needs 10 slots and gets 16.
    int capacity = count << 1;
    if(entries.length < capacity)
    {
      capacity = entries.length << 1 < capacity? capacity: entries.length << 1;
      Object[] newArray = new Object[capacity];
      System.arraycopy(entries, 0, newArray, 0, size << 1);
      entries = newArray;
    }
  }

  @Override public AbstractNode get(String k)
  {
    int ofs = indexOfKey(k);
    return ofs != -1? valueAt(ofs): null;
  }

  @Override public AbstractNode put(String k, AbstractNode v)
  {
    int ofs = indexOfKey(k);
    if(ofs != -1)
      return replaceAt(ofs, k, v);
    else
    {
      set(k, v);
      return null;
    }
  }

  @Override public AbstractNode remove(String k)
  {
    int ofs = indexOfKey(k);
    return ofs != -1? takeAt(ofs): null;
  }

  @Override public boolean containsKey(String k)
  {
    return indexOfKey(k) != -1;
  }

  /**
   * Returns the pair index of the first matching key, or -1. A null k never matches, because the
   * stored key's equals or equalsIgnoreCase is called with it.
   */
  public int indexOfKey(String k)
  {
    for(int i = 0; i < (size << 1); i += 2)
      if(keyEquals((String) entries[i], k))
        return i >> 1;
    return -1;
  }

  protected boolean keyEquals(String k1, String k2)
  {
    return ignoreCase? k1.equalsIgnoreCase(k2): k1.equals(k2);
  }

  public String keyAt(int index)
  {
    checkIndex(index);
    return (String) entries[index << 1];
  }

  public AbstractNode valueAt(int index)
  {
    checkIndex(index);
    return (AbstractNode) entries[(index << 1) + 1];
  }

  public AbstractNode setAt(int index, AbstractNode node)
  {
    // Passes a null key so that replaceAt keeps the existing key and swaps only the value.
    return replaceAt(index, null, node);
  }

  private AbstractNode replaceAt(int index, String k, AbstractNode v)
  {
    checkIndex(index);
    if(v == null) throw new IllegalArgumentException();
    AbstractNode old = (AbstractNode) entries[(index << 1) + 1];
    if(k != null) entries[index << 1] = k;
    entries[(index << 1) + 1] = v;
    return old;
  }

  public AbstractNode takeAt(int index)
  {
    AbstractNode node = valueAt(index);
    removeAt(index);
    return node;
  }

  public void removeAt(int index) { removeRange(index, index + 1); }

  protected void removeRange(int from, int to)
  {
    // Shifts later pairs down over the removed range, then nulls the freed pairs at the end. For
    // example, with size 5, removeRange(1, 2) moves pairs 2 to 4 into 1 to 3, clears pair 4 and
    // leaves size 4.
    int tail = size - to;
    System.arraycopy(entries, to << 1, entries, from << 1, tail << 1);
    int newSize = size - (to - from);
    for(; size != newSize; size--)
      entries[(size - 1) << 1] = entries[((size - 1) << 1) + 1] = null;
  }

  private void checkIndex(int index)
  {
    if(index >= size)
      throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
  }

  @Override public void clear()
  {
    for(int i = 0; i < (size << 1); i++)
      entries[i] = null;
    size = 0;
  }

  @Override public int size() { return size; }

  @Override public Cursor cursor() { return new ArrayMapCursor(this); }

  public List list() { return new KeyList(this); }

  @Override public Set keys() { return new KeySet(this); }

  public static KeyValueList of(Object... pairs)
  {
    // Null input gives an empty map. Keys must be Strings, and other values are wrapped with
    // AbstractNode.valueOf, written back into the caller's array before it is passed to
    // ImmutableArrayMap.
    if(null == pairs) pairs = new Object[0];
    if((pairs.length & 1) != 0) throw new IllegalArgumentException();
    for(int i = 0; i < pairs.length; i += 2)
    {
      if(!(pairs[i] instanceof String)) throw new IllegalArgumentException();
      if(!(pairs[i + 1] instanceof AbstractNode))
        pairs[i + 1] = AbstractNode.valueOf(pairs[i + 1]);
    }
    return new ImmutableArrayMap(pairs, false);
  }
}
