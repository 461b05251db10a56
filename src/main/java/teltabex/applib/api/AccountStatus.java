/*
 * Fixed set of account states keyed by numeric code. Each constant registers itself in the
 * constructor, and fromCode returns the registered constant or a fresh unregistered instance
 * labelled with the code.
 */
package teltabex.applib.api;

import java.util.HashMap;
import java.util.Map;

public class AccountStatus {

  /**
   * Both registries must stay declared above the constants, because static fields initialize in
   * textual order and each constant's constructor writes into them.
   */
  private static Map byName = new HashMap();
  /**
   * Size 101 covers codes 0 to 100, the highest being DELETED; a constant with a larger or
   * negative code would throw during class initialization.
   */
  private static AccountStatus[] byCode = new AccountStatus[101];

  public static final AccountStatus ACTIVE = new AccountStatus("active", 0);
  public static final AccountStatus SUSPENDED = new AccountStatus("suspended", 1);
  public static final AccountStatus MAINTAINING = new AccountStatus("maintaining", 2);
  public static final AccountStatus PROXIED = new AccountStatus("proxied", 3);
  public static final AccountStatus LOCKED = new AccountStatus("locked", 4);
  public static final AccountStatus DELETED = new AccountStatus("deleted", 100);

  public static AccountStatus fromCode(int code) {
    if (code >= 0 && code < byCode.length && byCode[code] != null) {
      return byCode[code];
    }
    // For example, fromCode(7) returns a new object labelled "unknown (7)" that is not stored, so
    // two such calls give distinct objects.
    return new AccountStatus("unknown (" + code + ')', code, false);
  }

  private String label;
  private int code;

  private AccountStatus(String label, int code) {
    this(label, code, true);
  }

  private AccountStatus(String label, int code, boolean store) {
    this.label = label;
    this.code = code;
    if (store) {
      byCode[code] = this;
      byName.put(label, this);
    }
  }

  @Override
  public String toString() {
    return label;
  }

}
