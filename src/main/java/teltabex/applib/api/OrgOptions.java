/*
 * Decides which organisation options apply, from an options word and an active-options word read
 * by either factory.
 */
package teltabex.applib.api;

public class OrgOptions {

  private int options;
  private int activeOptions;

  /**
   * An option counts only when it is set in both words: options 0x3 with active 0x2 gives 0x2, so
   * BULLETIN is on and ADDRESSBOOK is off.
   */
  int activeBits() {
    return options & activeOptions;
  }

  public boolean hasOption(OrgOption option) {
    return (activeBits() & option.getBit()) != 0;
  }

  public static OrgOptions fromOrgAttrs(ValueMap m) {
    OrgOptions options = new OrgOptionsImpl();
    options.options = m.getInt("org_options");
    options.activeOptions = m.getInt("org_active_options");
    return options;
  }

  public static OrgOptions fromOopAttrs(ValueMap m) {
    OrgOptions options = new OrgOptionsImpl();
    options.options = m.getInt("oop");
    options.activeOptions = m.getInt("oaop");
    return options;
  }
}
