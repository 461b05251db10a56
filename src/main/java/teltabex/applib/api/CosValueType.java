/*
 * Base of the three class-of-service value types. They are exposed as shared constants, and
 * fromCode selects one by the letters B, N and S used in attribute declarations. Each subclass's
 * convert coerces a stored node to its type for ClassOfService.get.
 */
package teltabex.applib.api;

public abstract class CosValueType {

  public static final CosValueType BOOLEAN = new BooleanValueType('B', "Boolean");
  public static final CosValueType NUMBER = new NumberValueType('N', "Number");
  public static final CosValueType STRING = new StringValueType('S', "String");

  private final char typeCode;
  private final String typeName;

  CosValueType(char typeCode, String typeName) {
    this.typeCode = typeCode;
    this.typeName = typeName;
  }

  public String toString() {
    return typeName;
  }

  abstract AbstractNode convert(AbstractNode node);

  public static CosValueType fromCode(char typeCode) {
    switch (typeCode) {
      case 'B':
        return BOOLEAN;
      case 'N':
        return NUMBER;
      case 'S':
        return STRING;
      // An unknown code makes the declaring CosAttribute fail, and with it ClassOfService
      // initialization.
      default:
        throw new IllegalArgumentException("Invalid type code: " + typeCode);
    }
  }
}
