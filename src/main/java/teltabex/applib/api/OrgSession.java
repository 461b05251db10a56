/*
 * Pooled client that sends command maps over its connection and reads one response per command.
 * Commands start from newCommand, which sets the code and an auth header; newRequest also adds the
 * provider and organisation ids set beforehand, stored lowercased. runCommand records the shifted
 * return code, message and response. run also requires code 0, and executeAndGet then returns the
 * response's result map.
 */
package teltabex.applib.api;

public class OrgSession extends PooledClient {

  public OrgSession(HostPool pool, Connection connection) {
    super(pool, connection);
  }

  private TextValue providerId;

  private TextValue orgId;

  private TextValue orgUnitId;

  public void setProviderOrg(String providerId, String orgId) {
    setProviderOrgUnit(providerId, orgId, null);
  }

  public void setProviderOrgUnit(String providerId, String orgId, String orgUnitId) {
    // A null id clears the stored value, so it is left out of later requests.
    this.providerId = providerId == null ? null : TextValue.ofDefault(providerId.toLowerCase());
    setOrgAndUnit(orgId, orgUnitId);
  }

  public void setOrgAndUnit(String orgId, String orgUnitId) {
    this.orgId = orgId == null ? null : TextValue.ofDefault(orgId.toLowerCase());
    this.orgUnitId = orgUnitId == null ? null : TextValue.ofDefault(orgUnitId.toLowerCase());
  }

  public ValueMap fetchAttributes(String... names) {
    return executeFetch(ValueMap.of(names));
  }

  /**
   * Succeeds only when the exchange completed and the recorded code is 0.
   */
  public final boolean run(AbstractNode command) {
    return runCommand(command) && expectCode(0);
  }

  public boolean runCommand(AbstractNode command) {
    if (!connectAndSend(command)) {
      return false;
    }

    ValueMap response = (ValueMap) receive();
    if (response == null) {
      return false;
    }

    // Server codes above zero are shifted by 1024, so retcode 200 is recorded as 1224, the one
    // code that skips markDisconnected. Zero and negative codes stay as sent.
    int code = response.getInt("retcode");
    String message = response.getStringOr("errmsg", null);
    if (code > 0) {
      code += 1024;
    }
    setResult(code, message, response);
    if (hasCode(1224)) {
      return true;
    }
    markDisconnected();
    return true;
  }

  public ValueMap executeAndGet(ValueMap command) {
    // Returns null when sending fails, no response arrives, or the code is non-zero.
    return run(command) ? getResultMap() : null;
  }

  public ValueMap getResultMap() {
    return getVariant().getMap("result");
  }

  public ValueMap executeFetch(ValueMap attributes) {
    // Uses the plain command, so no provider or organisation ids are sent.
    ValueMap command = newCommand(301);
    command.add("attrs", attributes);
    return executeAndGet(command);
  }

  public ValueMap executeList(ValueMap attributes) {
    ValueMap command = newRequest(24);
    command.add("attrs", attributes);
    return executeAndGet(command);
  }

  public boolean disconnect() {
    return hasCode(0);
  }

  public ValueMap newRequest(int code) {
    ValueMap command = newCommand(code);
    if (providerId != null) {
      command.add("provider_id", providerId);
    }

    // The organisation id is required; set it through setProviderOrg, setProviderOrgUnit or
    // setOrgAndUnit first.
    if (orgId == null) {
      throw new IllegalStateException("OrgId not setted!");
    }
    command.add("org_id", orgId);
    return command;
  }


  public static ValueMap newCommand(int code) {
    ValueMap command = new KeyValueList();
    command.add("cmd", code);
    addAuthHeader(command, true);
    return command;
  }

}
