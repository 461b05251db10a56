/*
 * Holds one alias of a user, filled from a response node's un, dn, dd and seed_id entries. Only
 * the user and domain names are read back, by User when it matches an address.
 */
package teltabex.applib.api;

public class DomainAlias {

  private User user;

  private String userName;

  private String domainName;

  private int domainId;

  private String seedId;

  DomainAlias(User user, ValueMap node) {
    this.user = user;
    this.userName = node.getString("un");
    this.domainName = node.getString("dn");
    this.domainId = node.getNumber("dd");
    this.seedId = node.getText("seed_id");
  }

  public String getUserName() {
    return userName;
  }

  public String getDomainName() {
    return domainName;
  }

}
