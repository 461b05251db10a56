/*
 * IntValue for a byte; getRawValue narrows the value back so callers get a boxed Byte.
 */
package teltabex.applib.api;

class ByteValue extends IntValue
{
  ByteValue(byte b) { super(b); }

  @Override public Object getRawValue() { return (byte) value; }
}
