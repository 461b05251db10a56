/*
 * Coerces stored values to text: strings pass through, and any other node becomes the decimal form
 * of its intValue.
 */
package teltabex.applib.api;

final class StringValueType extends CosValueType {

  StringValueType(char typeCode, String typeName) {
    super(typeCode, typeName);
  }

  AbstractNode convert(AbstractNode node) {
    if (node.isString()) return node;
    else return TextValue.ofDefault(Integer.toString(node.intValue()));
  }
}
