/*
 * An operation that opens a session restricted to one organisation, chosen by an attribute name
 * and value, and runs list requests through that session. The shorter constructor uses the
 * context's name as the attribute name. A null value is rejected when the operation is built.
 */
package teltabex.applib.api;

public class AttributeFilter extends Operation {

  public static final byte[] NUL_BYTES = "\0".getBytes();

  private final String attrName;
  private final String attrValue;

  AttributeFilter(ServiceContext context, String attrValue) {
    this(context, context.getName(), attrValue);
  }

  AttributeFilter(ServiceContext context, String attrName, String attrValue) {
    super(context);
    if (attrValue == null) throw new IllegalArgumentException();
    this.attrName = attrName;
    this.attrValue = attrValue;
  }

  public OrgSession create(boolean readonly) {
    OrgSession session = context.openSession(readonly);
    session.setProviderOrg(attrName, attrValue);
    return session;
  }

  protected ValueMap apply(OrgSession session, ValueMap p) {
    return session.executeList(p);
  }
}
