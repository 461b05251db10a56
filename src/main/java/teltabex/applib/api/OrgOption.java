/*
 * Organisation feature flags, each a distinct single bit from 0x1 to 0x10000, so several can be
 * packed into one int and tested with a bitwise AND, as OrgOptions.hasOption does.
 */
package teltabex.applib.api;

public enum OrgOption {

  ADDRESSBOOK (0x0001 ),
  BULLETIN (0x0002),
  WELCOME_LETTER(0x0004),
  MAIL_FOOTER (0x0008),
  MAIL_SIGNATURE (0x0010 ),
  MAIL_MONITOR (0x0020 ),
  OVERSEAFWD(0x0040),
  GRANT_OU_MAX_USER (0x0080 ),
  INSTANT_MESSAGE (0x0100),
  SMIME (0x0200 ),
  POLICY (0x0400 ),
  PROGRAMS_CONF (0x0800 ),
  OUTSITE_RCPT_LIMIT (0x1000 ),
  CUSTOM_LOGIN_PAGE (0x2000 ),
  PUBLIC_NET_FOLDER (0x4000 ),
  MIRROR_CENTER (0x8000 ),
  WEIXIN (0x10000);

  private final int bit;

  OrgOption(int bit) {
    this.bit = bit;
  }

  public int getBit() {
    return bit;
  }
}
