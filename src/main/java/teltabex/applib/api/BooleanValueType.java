/*
 * Converts stored values to booleans: boolean nodes pass through, strings go through their own
 * booleanValue, and any other node is true when its intValue is non-zero.
 */
package teltabex.applib.api;

final class BooleanValueType extends CosValueType {

  BooleanValueType(char typeCode, String typeName) {
    super(typeCode, typeName);
  }

  AbstractNode convert(AbstractNode node) {
    if (node.isBoolean()) return node;
    if (node.isString()) return BooleanValue.of(node.booleanValue());
    else return BooleanValue.of(node.intValue() != 0);
  }
}
