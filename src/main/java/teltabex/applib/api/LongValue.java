/*
 * Wraps a long as a value node. The long accessors return it directly, and doubleValue widens it,
 * exactly only up to 2^53 in magnitude. intValue and booleanValue delegate to inherited helpers.
 */
package teltabex.applib.api;

public class LongValue extends ValueConversions
{
  private long value;

  public LongValue(long l) { value = l; }

  @Override final byte typeCode() { return 4; }

  @Override public Object getRawValue() { return value; }

  @Override public long longValue() { return value; }

  @Override public long toLong() { return value; }

  @Override public int intValue() { return toInt(this, value); }

  @Override public double doubleValue() { return value; }

  @Override public String toString() { return Long.toString(value); }

  /**
   * Truthiness is delegated to longToBoolean.
   */
  @Override public boolean booleanValue() { return longToBoolean(this, value); }
}
