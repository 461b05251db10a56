/*
 * Coerces stored values to numbers: numbers pass through, strings become an IntValue of asCount,
 * and any other node becomes an IntValue of intValue.
 */
package teltabex.applib.api;

final class NumberValueType extends CosValueType {

  NumberValueType(char typeCode, String typeName) {
    super(typeCode, typeName);
  }

  AbstractNode convert(AbstractNode node) {
    if (node.isNumber()) return node;
    if (node.isString()) return new IntValue(node.asCount());
    else return new IntValue(node.intValue());
  }
}
