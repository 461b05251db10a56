/*
 * Directory user loaded lazily from the service requester: newRequest builds a fetch map, exchange
 * sends it, and store copies the response into the fields under the object's monitor, setting
 * loaded last. Getters call ensureLoaded or a similar double check before reading. Attribute reads
 * are dispatched by a fixed type table to the loaded record and class of service, a per-user
 * search session, or an organisation search. Alias checks combine per-user aliases with a domain
 * alias map built from the same responses.
 */
package teltabex.applib.api;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.directory.Attributes;

public class User extends BaseEntry implements DirectoryEntry {


  private ServiceContext context;

  private String userId;

  /**
   * Volatile and written last in applyAttributes, so a thread that reads true also sees the fields
   * written before it.
   */
  private transient volatile boolean loaded;

  private String tdn;

  private String loginName;

  private String email;

  private int status;

  private ResourceSection group;

  private String canonicalName;

  private transient UserHelper helper;


  private volatile int cosId;

  private volatile int costype;

  private volatile ClassOfService cos;

  private volatile String regionId;

  private int privacyLevel;

  private Date ucDate;

  private int udid;

  public ServiceContext getContext() {
    return context;
  }

  public String getLoginName() {
    ensureLoaded();
    // Falls back to the address derived from the tdn when the response had no pn node.
    return loginName != null ? loginName : getCanonicalName();
  }

  public boolean hasLoginName() {
    ensureLoaded();
    return loginName != null;
  }

  public String getCanonicalName() {
    // Unsynchronized cache of the tdn-derived address; a race only repeats the parse.
    // applyAttributes resets it, so it follows each reload.
    String result = canonicalName;
    if (result == null) {
      result = getDnObject().getAddress();
      canonicalName = result;
    }
    return result;
  }

  public DistinguishedName getDnObject() {
    return parseTdn(getTdn());
  }

  private static DistinguishedName parseTdn(String tdn) {
    DistinguishedName dnObject = new DistinguishedName();
    if (!dnObject.parse(tdn)) {
      // A tdn that does not parse throws ApiException rather than yielding a partial name.
      throw new ApiException("Invalid tdn: "+ tdn);
    }
    return dnObject;
  }

  public String getTdn() {
    ensureLoaded();
    return tdn;
  }

  /**
   * Double-checked lazy load; loaded is volatile and set at the end of applyAttributes, inside
   * the same monitor.
   */
  private void ensureLoaded() {
    if (!loaded) {
      synchronized (this) {
        if (!loaded) {
          fetch((String[]) null);
        }
      }
    }
  }

  public int getCosId() {
    // A zero cosId counts as not loaded, so every call fetches again while all sources report
    // zero.
    if (cosId == 0 || !loaded) {
      synchronized (this) {
        if (cosId == 0 || !loaded) {
          fetch((String[]) null);
        }
      }
    }
    return cosId;
  }

  public ClassOfService getCos() {
    if (cos == null || !loaded) {
      synchronized (this) {
        if (cos == null || !loaded) {
          // Names cos in the request. applyCos sets the field only when the response has a cos
          // node, so the returned value can still be null.
          fetch("cos");
        }
      }
    }
    return cos;
  }

  public AbstractNode getAttribute(String name) {
    // Each call fetches from the server and reads the named child from that response, which also
    // refreshes the loaded fields.
    return fetch(name).getChild(name);
  }

  public ValueMap fetch(String... attributes) {
    ValueMap request = newRequest(userId, attributes);
    ValueMap result = fetchInto(request);
    return result;
  }

  public static ValueMap newRequest(String uid, String... attributes) {
    // Every request asks for the cos id and the five ext values that applyAttributes reads. Each
    // requested attribute is added as a null entry; null or empty attributes add nothing more.
    ValueMap request = RequestFactory.create(uid).copy();
    request.putBoolean("chkregion", false);
    request.put("cosid", NullValue.NULL);
    request.put("ext", ValueMap.of("cosid", "costype", "privacy_level", "ucdate", "region_id"));
    if (attributes != null && attributes.length > 0) {
      for (String attr: attributes) {
        request.put(attr, NullValue.NULL);
      }
    }
    return request;
  }

  public ValueMap newSelfRequest() {
    return RequestFactory.create(this.userId);
  }

  public ValueMap fetchInto(ValueMap request) {
    return exchange(request, false);
  }

  public ValueMap exchange(ValueMap request, boolean withContext) {
    ValueMap response = send(request, withContext);
    // The user id serves as the hint for deriving an email address when the response has none.
    String hint = userId;
    store(hint, response);
    return response;
  }

  protected ValueMap send(ValueMap request, boolean withContext) {
    return context.getRequester().invoke(userId, request, withContext);
  }

  /**
   * Attributes are applied before the class of service, because applyCosDetails reads the tdn and
   * canonical name that applyAttributes sets.
   */
  public synchronized void store(String hint, ValueMap response) {
    applyAttributes(hint, response);
    applyCos(response);
  }

  private synchronized void applyAttributes(String hint, ValueMap response) {
    int oldCosId = this.cosId;

    ValueMap ext = response.getMap("ext");
    this.udid = response.getNumber("udid");
    // The cos id falls back from ext to the top level and then to the old value: ext 0, top level
    // 0 and a previous 12 keep 12.
    this.cosId = ext.getInt("cosid");
    if (this.cosId == 0) {
      this.cosId = response.getInt("cosid");
      if (this.cosId == 0) {
        this.cosId = oldCosId;
      }
    }
    // Absent ext values keep their previous value, except ucDate, which is overwritten each time.
    this.costype = ext.getIntOr("costype", this.costype);
    this.privacyLevel = ext.getIntOr("privacy_level", this.privacyLevel);
    this.ucDate = ext.getDate("ucdate");
    this.regionId = ext.getStringOr("region_id", this.regionId);

    this.group = new ResourceSection(context.getSettings(), response.getString("gid"));
    this.status = response.getInt("status");

    this.tdn = response.getString("tdn");
    this.canonicalName = null;
    String emailAttr = response.getText("email");
    // An empty email is derived. A hint containing '@' is used as is, and "jo" becomes "jo@" plus
    // the default domain. With no hint, the tdn address is used and also cached as the canonical
    // name.
    if (emailAttr.length() == 0) {
      if (hint != null) {
        emailAttr = (hint.indexOf('@') != -1) ? hint : hint + '@' + context.getDefaultDomain();
      } else {
        emailAttr = parseTdn(this.tdn).getAddress();
        this.canonicalName = emailAttr;
      }
    }
    this.email = emailAttr;


    AbstractNode pn = response.getNode("pn");
    if (pn != null) {
      // The login name is un@dn from the pn node; without that node it is cleared, so getLoginName
      // falls back.
      this.loginName = pn.getString("un") + '@' + pn.getString("dn");
    } else {
      this.loginName = null;
    }

    this.loaded = true;
  }

  private synchronized void applyCos(ValueMap response) {
    // The class of service is completed before it is assigned, so readers of the volatile field
    // never see it half-loaded.
    ValueMap c = response.getNode("cos");
    if (c != null) {
      ClassOfService cos = new ClassOfService(c);
      applyCosDetails(cos);
      this.cos = cos;
    }
  }

  private void applyCosDetails(ClassOfService cos) {
    // Details are loaded from the helper's node first. Then, if an override layer exists, they
    // come from its global, organisation and user CosDetail resources, in that order.
    cos.loadAttributes((AbstractNode) getHelper().toNode());

    LayeredNode settings = getContext().getSettings().findLayer("override", true);
    if (settings != null) {
      cos.loadAttributes(settings.getResource("CosDetail").getValue());
      cos.loadAttributes(settings.getResource("org/" + getDnObject().getOrganization() + "/CosDetail").getValue());
      cos.loadAttributes(settings.getResource("user/" + getCanonicalName() + "/CosDetail").getValue());
    }
  }

  public int getUdid() {
    ensureLoaded();
    return udid;
  }

  public boolean hasUdid() {
    // Loads the record first; openConnection requires a positive udid.
    return getUdid() > 0;
  }

  public UserHelper getHelper() {
    UserHelper result = helper;
    if (result == null) {
      synchronized (this) {
        helper = result = new UserHelper(this);
      }
    }
    return result;
  }

  public ServiceSession openSession() {
    return getContext().openUserSession(null, this);
  }

  public SearchSession openConnection() {
    if (!hasUdid()) {
      throw new ApiException("User is md only");
    }
    return context.openSearch(getUdid());
  }

  public ValueMap fetchNamed(String... attributes) {
    return fetchWith(ValueMap.of(attributes));
  }

  public ValueMap fetchWith(ValueMap attributes) {
    return fetchSearch(attributes, null);
  }

  public ValueMap fetchSearch(ValueMap attributes, ValueMap condition) {
    return fetchSearch(attributes, condition, null);
  }

  public ValueMap fetchSearch(ValueMap attributes, ValueMap condition, ValueMap params) {
    if (!hasUdid()) {
      // Users without a positive udid get an empty map instead of an exception.
      return ValueMap.empty();
    }
    SearchSession conn = openConnection();
    try {
      // tdn is read directly; the hasUdid check above has already loaded it.
      ValueMap result = conn.query(tdn, attributes, condition, params);

      ValueMap miscattr = conn.getResponse().getMap("miscattr");
      ValueMap lasthistory = conn.getResponse().getMap("lasthistory");

      // Merges into a linked map: query attributes first, then miscattr entries at top level, then
      // lasthistory as one nested entry. Empty maps are skipped.
      ValueMap r2 = ValueMap.newLinked();
      r2.addAll(result);
      if (!miscattr.isEmpty()) {
        r2.addAll(miscattr);
      }
      if (!lasthistory.isEmpty()) {
        r2.put("lasthistory", lasthistory);
      }
      return r2;
    } finally {
      conn.close();
    }
  }

  public ValueMap fetchFirst(String... attributes) {
    return fetchFirst2(attributes);
  }

  public ValueMap fetchFirst2(String... attributes) {
    return searchFirst(false, attributes);
  }

  public SearchQuery newQuery(boolean asEmail) {
    SearchQuery query = new SearchQuery(context);
    query.setScope(2);
    if (asEmail) {
      assert canonicalName != null && canonicalName.indexOf('@') > 0;

      int k = canonicalName.indexOf('@');
      String uid = canonicalName.substring(0, k);
      String domain = canonicalName.substring(k + 1);
      query.addCondition(Conditions.createCondition("user_id", uid));
      query.addCondition(Conditions.createCondition("domain_name", domain));
    } else {
      // Otherwise user_id and domain_id come from the parsed tdn.
      DistinguishedName dn = getDnObject();
      query.addCondition(Conditions.createCondition("user_id", dn.getUid()));
      query.addCondition(Conditions.createCondition("domain_id", dn.getScope()));
    }
    return query;
  }

  public ValueMap searchFirst(boolean asEmail, String... attributes) {
    SearchQuery query = newQuery(asEmail);
    // Only the first match is used; an empty result throws ApiException with code 4001.
    query.setLimit(1);
    query.setAttributes(attributes);
    List result = query.fetch();
    if (result.isEmpty()) {
      throw new ApiException("User not found: " + getCanonicalName(), (short) 4001);
    }
    AbstractNode node = (AbstractNode) result.get(0);
    return node.toValueMap();
  }

  public int getStatus() {
    ensureLoaded();
    return status;
  }

  /**
   * Maps attribute names to how fetchAttributes reads them: -1 is rejected, 1 returns the whole
   * class of service, 2 one class-of-service value, and 3 the loaded status. Other values go
   * through searchFirst. Names absent here resolve to 0 when the context reports them readable.
   */
  private static final Map attrTypes;

  static {
    attrTypes = new HashMap();
    attrTypes.put("udid", -1);
    attrTypes.put("ud_id", -1);
    attrTypes.put("mbox_id", -1);
    attrTypes.put("netfolder_id", -1);

    attrTypes.put("provider_id", 5);
    attrTypes.put("org_id", 5);
    attrTypes.put("org_unit_id", 4);
    attrTypes.put("domain_id", 7);
    attrTypes.put("user_id", 5);

    attrTypes.put("quota_delta", 6);
    attrTypes.put("nf_quota_delta", 6);

    attrTypes.put("user_creation_date", 8);
    attrTypes.put("user_expiry_date", 8);
    attrTypes.put("proxy_domain", 4);

    attrTypes.put("privacy_level", 6);


    attrTypes.put("status", 3);
    attrTypes.put("user_status", 9);

    attrTypes.put("cos", 1);
    attrTypes.put("cos_id", 6);
    attrTypes.put("cos_name", 5);

    attrTypes.put("domain_name", 5);

    // Added last, so a class-of-service attribute whose name is already listed above takes type 2.
    for (CosAttribute cosAttr: CosAttribute.all()) {
      attrTypes.put(cosAttr.getName(), 2);
    }
  }

  private int attributeType(String name) {
    Integer result = (Integer) attrTypes.get(name);
    if (result != null) {
      return result;
    }

    // Readable names outside the table are fetched through the per-user search.
    if (context.isReadable(name)) {
      return 0;
    }

    throw new ApiException("Attribute "+ name +" is undefined!", (short) 5);
  }

  @Override
  public ValueMap fetchAttributes(String... names) {
    if (names == null) {
      // Null names fetch with an empty attribute list.
      return fetchNamed();
    }

    ValueMap result = ValueMap.newLinked();

    ValueMap directAttrs = ValueMap.newLinked();
    ValueMap indirectAttrs = ValueMap.newLinked();

    for (String attrName: names) {
      // Names are lowercased before lookup, so STATUS and status behave alike. For [status,
      // cos_id], status goes straight into result from the loaded record, while cos_id (type 6) is
      // queued for searchFirst and merged afterwards.
      String name = attrName.toLowerCase();
      int type = attributeType(name);
      switch (type) {
        case 0: {
          directAttrs.addNull(name);
          break;
        }
        case 1: {
          this.getCos().writeTo(result);
          break;
        }
        case 2: {
          result.put(name, this.getCos().getByName(name));
          break;
        }
        case 3: {
          result.putInt(name, this.getStatus());
          break;
        }
        case -1: {
          // One non-readable name aborts the whole call, including values already gathered.
          throw new ApiException("Attribute "+ attrName +" is not readable!", (short) 5);
        }
        default: {
          indirectAttrs.addNull(name);
          break;
        }
      }
    }

    if (directAttrs.size() > 0) {
      ValueMap map = fetchWith(directAttrs);
      // When nothing has been collected yet, the fetched map replaces result; otherwise its
      // entries are added to it.
      if (result.isEmpty()) {
        result = map;
      } else {
        result.putAll(map);
      }
    }

    if (indirectAttrs.size() > 0) {
      ValueMap map = fetchFirst(indirectAttrs.keyArray());
      if (result.isEmpty()) {
        result = map;
      } else {
        result.putAll(map);
      }
    }

    return result;
  }

  @Override
  public Attributes getAttributes(String... attributeNames) {
    ValueMap values = fetchAttributes(attributeNames);
    javax.naming.directory.Attributes r = toDirectoryAttributes(values, true);

    // Status codes become AccountStatus objects, and the two dates become Date objects, whenever
    // their values are not null.
    for (String name: new String[] {"status", "user_status"}) {
      AbstractNode statusNode = values.getChild(name);
      if (!statusNode.isNull()) {
        r.put(name, AccountStatus.fromCode(statusNode.getInt()));
      }
    }

    for (String name: new String[] {"user_creation_date", "user_expiry_date"}) {
      AbstractNode dateNode = values.getChild(name);
      if (!dateNode.isNull()) {
        r.put(name, dateNode.getDate());
      }
    }

    return r;
  }

  private DomainAlias[] aliases;

  DomainAlias[] getAliases() {
    DomainAlias[] result = aliases;
    if (result == null) {
      // Fetched once, with context, and then cached; the same response also rebuilds the domain
      // alias map.
      ValueMap response = exchange(User.newRequest(this.userId, "alias", "dext"), true);

      AbstractNode alias = response.getChild("alias");

      result = new DomainAlias[alias.size()];
      for (int i = 0; i < alias.size(); i++) {
        result[i] = new DomainAlias(this, alias.getAt(i).toMap());
      }

      setDomainAliases(response.getChild("dext"));

      aliases = result;
    }
    return result;
  }

  private Map domainAliases;

  private AbstractNode domainAliasData;

  private String resolveDomainAlias(String domain) {
    if (domainAliases == null) {
      // Loads dext on first use if getAliases has not already built the map.
      setDomainAliases(getAttribute("dext"));
    }
    // Unknown domains map to themselves.
    String result = (String) domainAliases.get(domain);
    return result != null ? result : domain;
  }

  /**
   * Each dext entry lists a main domain first and its aliases after it, so [ex.org, ex.net,
   * ex.com] maps ex.net and ex.com to ex.org. An alias listed twice keeps the last main domain.
   */
  private void setDomainAliases(AbstractNode root) {
    Map m = new HashMap();
    for (AbstractNode node: (List<AbstractNode>) root.getList()) {
      AbstractNode names = node.getChild("dn");
      String main = names.getStringAt(0);
      for (int i = 1; i < names.size(); i++) {
        m.put(names.getStringAt(i), main);
      }
    }
    this.domainAliasData = root;
    this.domainAliases = m;
  }

  public boolean hasAlias(String name) {
    // Also true for the user's own canonical address.
    return findAlias(name, true, true) != null;
  }

  private Object findAlias(String name, boolean resolve, boolean self) {
    if (name == null) {
      return null;
    }

    // Matching is case-insensitive; a name without '@' never matches.
    name = name.toLowerCase();
    int k = name.indexOf('@');
    if (k != -1) {
      String user = name.substring(0, k);
      String domain = name.substring(k + 1);

      if (resolve && !getCanonicalName().endsWith('@'+ domain) && (!hasLoginName() || !getLoginName().endsWith('@'+ domain))) {
        domain = resolveDomainAlias(domain);
      }

      // Returns the user itself for its canonical address; otherwise returns the first DomainAlias
      // with the same user and domain names.
      if (self && (user + '@' + domain).equals(getCanonicalName())) {
        return this;
      }

      DomainAlias[] aliases = getAliases();
      for (DomainAlias a: aliases) {
        if (a.getUserName().equals(user) && a.getDomainName().equals(domain)) {
          return a;
        }
      }
    }
    return null;
  }
}
