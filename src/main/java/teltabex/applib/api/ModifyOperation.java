/*
 * Operation whose apply step passes the parameter map to the session's executeFetch and returns
 * its result.
 */
package teltabex.applib.api;

public class ModifyOperation extends Operation implements LayerSource{

  public ModifyOperation(ServiceContext context) {
    super(context);
  }

  protected ValueMap apply(OrgSession session, ValueMap p) {
    return session.executeFetch(p);
  }
}
