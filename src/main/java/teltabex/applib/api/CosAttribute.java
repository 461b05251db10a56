/*
 * Describes one class-of-service attribute and registers it in ClassOfService's shared tables as
 * it is built; the static lookups read those same tables. The constructor checks the unit and
 * default against the declared type before registering, so an inconsistent declaration fails the
 * whole registry.
 */
package teltabex.applib.api;

import java.util.ArrayList;
import java.util.List;

public final class CosAttribute {

  final int id;
  final String name;
  final CosValueType type;
  private final boolean domainScoped;
  final String unit;
  private final int unitFactor;
  /**
   * Not final: it starts as NullValue.NULL and is replaced only when a default object is given.
   */
  AbstractNode defaultValue;

  CosAttribute(int attrId, String attrName, char typeCode, int scope, String unitName, Object defaultObject) {
    defaultValue = NullValue.NULL;
    id = attrId;
    name = attrName;
    type = CosValueType.fromCode(typeCode);
    domainScoped = scope == 1;
    // KB gives a factor of 1024 and MB gives 1048576; any other non-empty unit throws, and a unit
    // is allowed only on NUMBER attributes.
    if (unitName != null && unitName.length() > 0) {
      if (unitName.equals("KB"))
        unitFactor = 1024;
      else
      if (unitName.equals("MB"))
        unitFactor = 1048576;
      else
        throw new AssertionError();
      unit = unitName;
      ClassOfService.checkType(this, CosValueType.NUMBER);
    } else {
      unitFactor = 0;
      unit = "";
    }
    if (defaultObject != null) {
      // The default's kind must match the declared type: a boolean needs BOOLEAN, a number needs
      // NUMBER, and anything else must be a string of type STRING.
      defaultValue = AbstractNode.valueOf(defaultObject);
      if (defaultValue.isBoolean())
        ClassOfService.checkType(this, CosValueType.BOOLEAN);
      else
      if (defaultValue.isNumber())
        ClassOfService.checkType(this, CosValueType.NUMBER);
      else {
        defaultValue.requireString();
        ClassOfService.checkType(this, CosValueType.STRING);
      }
    }
    // each id and each name may be registered only once
    if (ClassOfService.COS_BY_INDEX[attrId] != null || ClassOfService.COS_BY_NAME.containsKey(attrName))
      throw new AssertionError();
    ClassOfService.COS_BY_INDEX[attrId] = this;
    ClassOfService.COS_BY_NAME.put(attrName, this);
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String toString() {
    return name;
  }

  /**
   * Identity equality suffices because registration rejects a second instance with the same id or
   * name; hashing by id is consistent with it.
   */
  public boolean equals(Object obj) {
    return this == obj;
  }

  public int hashCode() {
    return id;
  }

  /**
   * Reading ClassOfService's tables initializes that class, so all its constants are registered
   * before the first lookup.
   */
  public static CosAttribute forName(String name) {
    return (CosAttribute) ClassOfService.COS_BY_NAME.get(name);
  }

  /**
   * Text that is not a number returns null instead of throwing; "51" resolves through forId.
   */
  public static CosAttribute forIdString(String idName) {
    int id;
    try {
      id = Integer.parseInt(idName);
    } catch (NumberFormatException e) {
      return null;
    }
    return forId(id);
  }

  /**
   * Ids outside the registry, including negatives, return null instead of throwing.
   */
  public static CosAttribute forId(int id) {
    if (id < 0 || id >= ClassOfService.COS_BY_INDEX.length) return null;
    else return ClassOfService.COS_BY_INDEX[id];
  }

  /**
   * Returns the registered attributes in ascending id order, skipping empty slots.
   */
  public static CosAttribute[] all() {
    List attrs = new ArrayList(ClassOfService.COS_BY_INDEX.length);
    for (CosAttribute attr : ClassOfService.COS_BY_INDEX)
      if (attr != null) attrs.add(attr);
    return (CosAttribute[]) attrs.toArray(new CosAttribute[attrs.size()]);
  }
}
