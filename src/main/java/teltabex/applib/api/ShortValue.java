/*
 * IntValue for a short; getRawValue narrows the value back so callers get a boxed Short.
 */
package teltabex.applib.api;

class ShortValue extends IntValue
{
  ShortValue(short b) { super(b); }

  @Override public Object getRawValue() { return (short) value; }
}
