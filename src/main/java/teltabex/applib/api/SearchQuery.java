/*
 * Collects search options, conditions and requested attribute names, then builds one command map
 * and runs it on an organisation session from the service context. The response is kept for
 * getResults, so fetch must run first. Options still at their defaults (scope 1, skip 0, limit -1)
 * are left out of the request. The filter is always sent, as a null value when no condition was
 * added.
 */
package teltabex.applib.api;

import java.util.List;

public class SearchQuery {

  private ServiceContext context;

  private String providerId;
  private String orgId;
  private String orgUnitId;

  private int scope = 1;

  private int skip = 0;
  /**
   * -1 means no limit is sent.
   */
  private int limit = -1;
  private String[] attributeNames;
  private LookupTable filter;
  private AbstractNode order;
  private boolean distinct;
  private boolean readOnly = false;

  private ValueMap result;

  public SearchQuery(ServiceContext context) {
    this.context = context;
  }

  public void setScope(int scope) {
    this.scope = scope;
  }

  public void setLimit(int limit) {
    this.limit = limit;
  }

  public void setAttributes(String... names) {
    this.attributeNames = names;
  }

  public void addCondition(Condition cond) {
    // Each condition becomes one entry in the filter list, in the order added.
    addFilter(conditionToRequest(cond));
  }

  public void addFilter(AbstractNode filter) {
    if (this.filter == null) {
      this.filter = new LookupTable();
    }
    this.filter.add(filter);
  }

  public static ValueMap conditionToRequest(Condition cond) {
    KeyValueList request = new KeyValueList();
    request.set("name", cond.name);
    request.add("op", cond.op);
    Object obj = cond.value;
    // Iterable values, such as a list of allowed ids, are turned into a LookupTable before
    // wrapping.
    if (obj instanceof Iterable) {
      obj = LookupTable.fromIterable((Iterable)obj);
    }
    request.add("val", AbstractNode.wrap(obj));
    return request;
  }

  public List fetch() {
    execute(302, false, false);
    return getResults();
  }

  private void execute(int command, boolean total, boolean unique) {
    ValueMap req = OrgSession.newCommand(command);
    // With total, unique and named attributes all set, the names are listed instead of the unique
    // flag. The limit of 0 is written after fillParams, so it replaces any limit set.
    if (total && unique && attributeNames != null) {
      fillAttributes(req, total, false);
      fillParams(req);

      req.putInt("limit", 0);
    } else {
      fillAttributes(req, total, unique);
      fillParams(req);
    }

    // The session is closed even when the call throws; result becomes null if executeAndGet fails.
    OrgSession session = context.openOrgSession(readOnly);
    try {
      result = session.executeAndGet(req);
    } finally {
      session.close();
    }
  }

  public void fillParams(ValueMap req) {
    if (providerId != null) {
      req.putString("provider_id", providerId);
    }
    if (orgId != null) {
      req.putString("org_id", orgId);
    }
    if (orgUnitId != null) {
      req.putString("org_unit_id", orgUnitId);
    }
    if (scope != 1) {
      req.putInt("scope", scope);
    }
    if (skip != 0) {
      req.putInt("skip", skip);
    }
    if (limit != -1) {
      req.putInt("limit", limit);
    }

    if (filter != null) {
      req.put("filter", filter);
    } else {
      req.put("filter", NullValue.NULL);
    }

    if (distinct) {
      req.putBoolean("distinct", distinct);
    }

    if (order != null) {
      req.add("order", order);
    }
  }

  private void fillAttributes(ValueMap req, boolean total, boolean unique) {
    // No attrs entry is written when nothing was requested; fetch reaches the name loop only when
    // attribute names are set.
    if (total || unique || this.attributeNames != null) {
      KeyValueList attrs = new KeyValueList();
      if (total) {
        attrs.add("total", BooleanValue.TRUE);
      }
      if (unique) {
        attrs.add("u", BooleanValue.FALSE);
      } else {
        for (String name: this.attributeNames) {
          attrs.addNull(name);
        }
      }
      req.put("attrs", attrs);
    }
  }

  public List getResults() {
    // Null both before any execute and after a failed one, such as a non-zero return code.
    if (result == null) {
      throw new IllegalStateException("Query not execute!");
    }
    return result.getList("u");
  }

}
