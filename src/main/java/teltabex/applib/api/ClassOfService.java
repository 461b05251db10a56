/*
 * Holds one account's class-of-service settings: a fixed registry of numbered attributes, plus one
 * value slot per id in each instance. The static block creates the shared registry tables, then
 * each public constant's constructor registers itself into them. loadAttributes fills slots from a
 * map keyed by decimal id strings. get converts a stored value to the attribute's declared type on
 * first read and caches it, or falls back to the attribute's default. writeTo and toString walk
 * the slots in id order.
 */
package teltabex.applib.api;

import java.util.HashMap;
import java.util.Map;

public class ClassOfService {

  /**
   * Registry from attribute name to CosAttribute, filled by the CosAttribute constructor; it is a
   * raw Map, so lookups cast the result.
   */
  static final Map COS_BY_NAME;
  /**
   * Registry indexed by attribute id; a slot stays null when no constant declares that id.
   */
  static final CosAttribute[] COS_BY_INDEX;
  static {
    // Size 112 covers ids 0 to 111; CosAttribute.forId and the value slots follow its length.
    COS_BY_INDEX = new CosAttribute[112];
    // Both tables must exist before the first constant below is built, because Java runs static
    // initializers in textual order and every CosAttribute constructor writes into them; moving
    // this block below the constants would fail class initialization.
    COS_BY_NAME = new HashMap();
  }

  /**
   * Arguments are id, name, type code (B, N or S), scope (1 marks domain scope), unit (KB or MB,
   * number types only) and default. A null default means get returns NullValue.NULL when no value
   * is stored. A type mismatch, bad unit, duplicate id or duplicate name throws, and that makes
   * initialization of this class fail.
   */
  public static final CosAttribute PREF_QUOTA = new CosAttribute(1, "pref_quota", 'N', 0, "MB", null);
  public static final CosAttribute PERM_FUNC_NETFOLDER = new CosAttribute(2, "perm_func_netfolder", 'B', 1, null, null);
  public static final CosAttribute PERM_FUNC_CALENDAR = new CosAttribute(3, "perm_func_calendar", 'B', 1, null, null);
  public static final CosAttribute PERM_FUNC_ADDRESS_BOOK = new CosAttribute(4, "perm_func_address_book", 'B', 0, null, Boolean.TRUE);
  public static final CosAttribute PERM_FUNC_SCHEDULE_SEND = new CosAttribute(5, "perm_func_schedule_send", 'B', 0, null, Boolean.TRUE);
  public static final CosAttribute PERM_FUNC_ANTIVIRUS = new CosAttribute(6, "perm_func_antivirus", 'B', 0, null, null);
  public static final CosAttribute PERM_MAIL_WEBMAIL = new CosAttribute(7, "perm_mail_webmail", 'B', 0, null, null);
  public static final CosAttribute PERM_MAIL_POP = new CosAttribute(8, "perm_mail_pop", 'B', 0, null, null);
  public static final CosAttribute PERM_MAIL_SMTP = new CosAttribute(9, "perm_mail_smtp", 'B', 0, null, null);
  public static final CosAttribute PERM_MAIL_IMAP = new CosAttribute(10, "perm_mail_imap", 'B', 0, null, null);
  /**
   * Ids 11, 12 and 14 have no constant, so their slots stay null and loadAttributes logs keys
   * naming them as undefined instead of storing them.
   */
  public static final CosAttribute PERM_MAIL_FILTER = new CosAttribute(13, "perm_mail_filter", 'B', 0, null, Boolean.TRUE);
  public static final CosAttribute PERM_WEBMAIL_SENDMAIL = new CosAttribute(15, "perm_webmail_sendmail", 'B', 0, null, null);
  public static final CosAttribute PERM_WEBMAIL_HTML_EDITOR = new CosAttribute(16, "perm_webmail_html_editor", 'B', 0, null, null);
  public static final CosAttribute PERM_WEBMAIL_SIGNATURE = new CosAttribute(17, "perm_webmail_signature", 'B', 0, null, Boolean.TRUE);
  public static final CosAttribute PREF_WEBMAIL_MAX_SIGNATURES = new CosAttribute(18, "pref_webmail_max_signatures", 'N', 0, null, null);
  public static final CosAttribute PERM_WEBMAIL_POP_AGENT = new CosAttribute(19, "perm_webmail_pop_agent", 'B', 0, null, null);
  public static final CosAttribute PERM_WEBMAIL_MAIL_SORTING = new CosAttribute(20, "perm_webmail_mail_sorting", 'B', 0, null, Boolean.TRUE);
  public static final CosAttribute PERM_WEBMAIL_MAIL_GET_RFC = new CosAttribute(21, "perm_webmail_mail_get_rfc", 'B', 1, null, Boolean.TRUE);
  public static final CosAttribute PERM_WEBMAIL_DISP_PREF = new CosAttribute(22, "perm_webmail_disp_pref", 'B', 1, null, Boolean.TRUE);
  public static final CosAttribute PERM_WEBMAIL_MAIL_SEARCH = new CosAttribute(23, "perm_webmail_mail_search", 'B', 0, null, Boolean.TRUE);
  public static final CosAttribute PREF_SMTP_MAX_NUM_RCPTS = new CosAttribute(24, "pref_smtp_max_num_rcpts", 'N', 0, null, null);
  public static final CosAttribute PREF_SMTP_MAX_SEND_MAIL_SIZE = new CosAttribute(25, "pref_smtp_max_send_mail_size", 'N', 0, "KB", null);
  public static final CosAttribute PREF_ALIAS_NUM = new CosAttribute(26, "pref_alias_num", 'N', 0, null, null);
  public static final CosAttribute PERM_MAIL_SMS_NOTIFY = new CosAttribute(27, "perm_mail_sms_notify", 'B', 1, null, null);
  public static final CosAttribute PERM_SMTP_AUTH_DISABLED = new CosAttribute(28, "perm_smtp_auth_disabled", 'B', 1, null, null);
  public static final CosAttribute PERM_MAIL_AUTOREPLY = new CosAttribute(29, "perm_mail_autoreply", 'B', 0, null, Boolean.TRUE);
  public static final CosAttribute PERM_MAIL_AUTOFORWARD = new CosAttribute(30, "perm_mail_autoforward", 'B', 0, null, null);
  public static final CosAttribute PERM_SSL_POP = new CosAttribute(32, "perm_ssl_pop", 'B', 0, null, Boolean.TRUE);
  public static final CosAttribute PERM_SSL_SMTP = new CosAttribute(33, "perm_ssl_smtp", 'B', 0, null, Boolean.TRUE);
  public static final CosAttribute PERM_SSL_IMAP = new CosAttribute(34, "perm_ssl_imap", 'B', 0, null, Boolean.TRUE);
  public static final CosAttribute PERM_SSL_HTTP = new CosAttribute(35, "perm_ssl_http", 'B', 0, null, Boolean.TRUE);
  public static final CosAttribute PERM_FILTER_ANTI_SPAM = new CosAttribute(38, "perm_filter_anti_spam", 'B', 0, null, Boolean.TRUE);
  /**
   * Ids 36, 37 and 39 to 43 have no constant; values under those keys are only logged, never
   * stored.
   */
  public static final CosAttribute PREF_ANTIVIRUS_ENGINE = new CosAttribute(44, "pref_antivirus_engine", 'S', 0, null, null);
  public static final CosAttribute PREF_SMTP_MAX_RECV_MAIL_SIZE = new CosAttribute(45, "pref_smtp_max_recv_mail_size", 'N', 0, "KB", null);
  public static final CosAttribute PREF_SMTP_MAX_MAIL_COUNT = new CosAttribute(46, "pref_smtp_max_mail_count", 'N', 0, null, null);
  public static final CosAttribute PREF_WEBMAIL_STYLE = new CosAttribute(47, "pref_webmail_style", 'S', 0, null, null);
  public static final CosAttribute PERM_WEBMAIL_VOICEMAIL = new CosAttribute(48, "perm_webmail_voicemail", 'B', 1, null, Boolean.TRUE);
  public static final CosAttribute PERM_WEBMAIL_VIDEOMAIL = new CosAttribute(49, "perm_webmail_videomail", 'B', 1, null, Boolean.TRUE);
  public static final CosAttribute PERM_FUNC_BOOKMARK = new CosAttribute(50, "perm_func_bookmark", 'B', 1, null, null);
  /**
   * With unit MB and default 10, an empty slot reads as 10, and a stored 10 prints in toString as
   * pref_netfolder_quota=10MB.
   */
  public static final CosAttribute PREF_NETFOLDER_QUOTA = new CosAttribute(51, "pref_netfolder_quota", 'N', 1, "MB", new Integer(10));
  public static final CosAttribute PREF_NETFOLDER_MAX_FILE_SIZE = new CosAttribute(52, "pref_netfolder_max_file_size", 'N', 1, "KB", new Integer(10240));
  public static final CosAttribute PREF_NETFOLDER_MAX_FILE_COUNT = new CosAttribute(53, "pref_netfolder_max_file_count", 'N', 1, null, new Integer(1000));
  public static final CosAttribute PERM_FUNC_WAP = new CosAttribute(54, "perm_func_wap", 'B', 1, null, Boolean.TRUE);
  public static final CosAttribute PREF_AUTO_FORWARD_EMAIL_COUNT = new CosAttribute(55, "pref_auto_forward_email_count", 'N', 0, null, null);
  public static final CosAttribute PREF_FLOW_LIMIT = new CosAttribute(56, "pref_flow_limit", 'S', 1, null, null);
  public static final CosAttribute PERM_SHARE = new CosAttribute(57, "perm_share", 'B', 1, null, Boolean.TRUE);
  public static final CosAttribute PREF_ALIAS_SEEDS = new CosAttribute(58, "pref_alias_seeds", 'N', 1, null, null);
  public static final CosAttribute PREF_ALIAS_EVER_SEEDS = new CosAttribute(59, "pref_alias_ever_seeds", 'N', 1, null, null);
  public static final CosAttribute PREF_MAIL_MAX_NUM_SPAM = new CosAttribute(60, "pref_mail_max_num_spam", 'N', 1, null, null);
  public static final CosAttribute PREF_SMTP_RCPT = new CosAttribute(61, "pref_smtp_rcpt", 'N', 1, null, null);
  public static final CosAttribute PREF_RES_GRP_ID = new CosAttribute(62, "pref_res_grp_id", 'S', 1, null, null);
  public static final CosAttribute PERM_ADVANCED_IMAGING = new CosAttribute(63, "perm_advanced_imaging", 'B', 1, null, Boolean.TRUE);
  public static final CosAttribute PREF_PACKAGE_DOWNLOAD = new CosAttribute(64, "pref_package_download", 'N', 1, null, new Integer(1));
  public static final CosAttribute PREF_SMTP_SENDER = new CosAttribute(65, "pref_smtp_sender", 'N', 1, null, null);
  public static final CosAttribute PREF_WEBMAIL_CTRLMSG = new CosAttribute(66, "pref_webmail_ctrlmsg", 'S', 1, null, null);
  public static final CosAttribute PREF_WEBMAIL_FACES = new CosAttribute(67, "pref_webmail_faces", 'S', 1, null, "@all");
  public static final CosAttribute PREF_MAIL_KEEPTIME = new CosAttribute(68, "pref_mail_keeptime", 'N', 1, null, null);
  public static final CosAttribute PERM_GET_RECIPIENTS_READ = new CosAttribute(69, "perm_get_recipients_read", 'B', 1, null, null);
  public static final CosAttribute PERM_MAIL_PERSONAL_BAYES = new CosAttribute(70, "perm_mail_personal_bayes", 'B', 1, null, null);
  public static final CosAttribute PERM_MAIL_FULLTEXT_SEARCH = new CosAttribute(71, "perm_mail_fulltext_search", 'B', 1, null, null);
  public static final CosAttribute PERM_SSL = new CosAttribute(72, "perm_ssl", 'B', 0, null, Boolean.TRUE);
  public static final CosAttribute PERM_WEBMAIL_MMMAIL = new CosAttribute(73, "perm_webmail_mmmail", 'B', 0, null, Boolean.TRUE);
  public static final CosAttribute PREF_MAIL_ARCHIVE_SAVE_DAYS = new CosAttribute(74, "pref_mail_archive_save_days", 'N', 1, null, new Integer(0));
  public static final CosAttribute PREF_WEBMAIL_ACTION_CONTROL = new CosAttribute(75, "pref_webmail_action_control", 'S', 1, null, null);
  public static final CosAttribute PREF_PASSWORD_POLICY = new CosAttribute(76, "pref_password_policy", 'S', 1, null, null);
  public static final CosAttribute PERM_RECALL_MAIL = new CosAttribute(77, "perm_recall_mail", 'B', 0, null, null);
  public static final CosAttribute PERM_FUNC_TRS = new CosAttribute(78, "perm_func_trs", 'B', 1, null, Boolean.FALSE);
  public static final CosAttribute PREF_TRS_QUOTA = new CosAttribute(79, "pref_trs_quota", 'N', 1, "MB", new Integer(1024));
  public static final CosAttribute PREF_TRS_MAX_FILE_SIZE = new CosAttribute(80, "pref_trs_max_file_size", 'N', 1, "KB", new Integer(1048576));
  public static final CosAttribute PREF_TRS_MAX_FILE_COUNT = new CosAttribute(81, "pref_trs_max_file_count", 'N', 1, null, new Integer(200));
  public static final CosAttribute PREF_TRS_FILE_EXPIRY = new CosAttribute(82, "pref_trs_file_expiry", 'N', 1, null, new Integer(7));
  public static final CosAttribute PERM_MAIL_THREADING = new CosAttribute(83, "perm_mail_threading", 'B', 1, null, Boolean.TRUE);
  public static final CosAttribute PREF_MAIL_PRESERVING_DAYS = new CosAttribute(84, "pref_mail_preserving_days", 'N', 1, null, new Integer(0));
  public static final CosAttribute PERM_ATTACHMENT_MANAGER = new CosAttribute(85, "perm_attachment_manager", 'B', 1, null, Boolean.TRUE);
  public static final CosAttribute PERM_WEB_LOGIN = new CosAttribute(86, "perm_web_login", 'B', 1, null, Boolean.TRUE);
  public static final CosAttribute PERM_MAIL_SUMMARY = new CosAttribute(87, "perm_mail_summary", 'B', 1, null, Boolean.TRUE);
  /**
   * Id 88 has no constant, so this entry follows 87.
   */
  public static final CosAttribute PERM_ACTIVE_SYNC = new CosAttribute(89, "perm_active_sync", 'B', 1, null, Boolean.TRUE);
  public static final CosAttribute PERM_WEBMAIL_OAB = new CosAttribute(90, "perm_webmail_oab", 'B', 1, null, Boolean.TRUE);
  public static final CosAttribute PERM_SEND_VIRTUAL_USER = new CosAttribute(91, "perm_send_virtual_user", 'B', 1, null, Boolean.TRUE);
  public static final CosAttribute PERM_MAIL_SMIME = new CosAttribute(92, "perm_mail_smime", 'B', 1, null, Boolean.TRUE);
  public static final CosAttribute PERM_MAIL_CIPHER = new CosAttribute(93, "perm_mail_cipher", 'B', 1, null, Boolean.TRUE);
  public static final CosAttribute PREF_MAIL_ARCHIVE_LITE_QUOTA = new CosAttribute(94, "pref_mail_archive_lite_quota", 'N', 1, "MB", new Integer(0));
  public static final CosAttribute PERM_CALENDAR_SYNC = new CosAttribute(95, "perm_calendar_sync", 'B', 1, null, Boolean.FALSE);
  public static final CosAttribute PREF_PREVIEW_ENGINE = new CosAttribute(96, "pref_preview_engine", 'S', 1, null, null);
  public static final CosAttribute PERM_MBOX_SHARE = new CosAttribute(97, "perm_mbox_share", 'B', 1, null, Boolean.FALSE);
  public static final CosAttribute PREF_OAB_SCOPE = new CosAttribute(98, "pref_oab_scope", 'S', 1, null, "1");
  public static final CosAttribute PERM_ARCHIVE_PERSONAL_QRY = new CosAttribute(99, "perm_archive_personal_qry", 'B', 1, null, Boolean.FALSE);
  public static final CosAttribute PERM_FUNC_TASK = new CosAttribute(100, "perm_func_task", 'B', 1, null, Boolean.TRUE);
  public static final CosAttribute PREF_SMTP_MAX_SEND_OUT_MAIL_SIZE = new CosAttribute(101, "pref_smtp_max_send_out_mail_size", 'N', 1, "KB", null);
  public static final CosAttribute PREF_MAIL_CIPHER_PASSWORD = new CosAttribute(102, "pref_mail_cipher_password", 'S', 1, null, null);
  public static final CosAttribute PREF_MAIL_DOWNLOAD_ATTACHMENT = new CosAttribute(103, "pref_mail_download_attachment", 'B', 1, null, Boolean.TRUE);
  public static final CosAttribute PREF_CIM_OFFLINE_FILE_EXPIRY = new CosAttribute(104, "pref_cim_offline_file_expiry", 'N', 1, null, new Integer(7));
  public static final CosAttribute PERM_ENABLE_SENDING_MAIL_WITH_SMS = new CosAttribute(105, "perm_enable_sending_mail_with_sms", 'B', 1, null, Boolean.TRUE);
  public static final CosAttribute PREF_NETFOLDER_MAX_FOLDER_COUNT = new CosAttribute(106, "pref_netfolder_max_folder_count", 'N', 1, null, new Integer(1000));
  public static final CosAttribute PERM_FUNC_XNF = new CosAttribute(107, "perm_func_xnf", 'B', 1, null, Boolean.TRUE);
  public static final CosAttribute PERM_CREATE_MAIL_LIST = new CosAttribute(108, "perm_create_mail_list", 'B', 1, null, Boolean.FALSE);
  public static final CosAttribute PERM_TRS_FILE_DOWNLOAD_RANGE = new CosAttribute(109, "perm_trs_file_download_range", 'B', 1, null, Boolean.FALSE);
  public static final CosAttribute PERM_MAIL_WEIXIN_NOTIFY = new CosAttribute(110, "perm_mail_weixin_notify", 'B', 1, null, null);
  /**
   * Id 111 is the highest and takes the last slot of the 112-element registry; an id of 112 or
   * more would overflow the array during registration.
   */
  public static final CosAttribute PERM_RECALL_MAIL_QUIETLY = new CosAttribute(111, "perm_recall_mail_quietly", 'B', 1, null, null);
  /**
   * One slot per possible id, indexed by CosAttribute.id. The array is sized from the registry,
   * which already exists when instances are made. loadAttributes fills it, and get rewrites a slot
   * when it converts a value.
   */
  private final AbstractNode[] values = new AbstractNode[COS_BY_INDEX.length];

  /**
   * Starts with every slot empty, so each get returns the attribute's default until values are
   * loaded.
   */
  public ClassOfService() {
  }

  /**
   * Same as the empty constructor followed by loadAttributes(attrs).
   */
  public ClassOfService(ValueMap attrs) {
    loadAttributes(attrs);
  }

  /**
   * Copies each entry whose key parses as a registered id into that slot; for example, key "51"
   * goes to values[51]. Keys that are not numeric, or that name no registered id, are collected
   * only for the log message. A repeated id overwrites the earlier value. Slots not named in attrs
   * keep what they held. Values are stored as given, and conversion waits until get.
   */
  void loadAttributes(AbstractNode attrs) {
    KeyValueList undefined = null;
    Cursor cursor = attrs.getMap().cursor();
    while (cursor.moveNext()) {
      String key = cursor.key();
      AbstractNode value = cursor.value();
      CosAttribute def = CosAttribute.forIdString(key);
      if (def == null)  {
        // The list is created only on the first unknown key, so input without unknown keys
        // allocates nothing extra.
        if (undefined == null) undefined = new KeyValueList();
        undefined.add(key, value);
      } else {
        // The id is within the array bounds because forId has already range-checked it.
        values[def.getId()] = value;
      }
    }
    // The isInfoEnabled check avoids building the display string when logging is off.
    if (undefined != null && AbstractNode.LOG.isInfoEnabled())
      AbstractNode.LOG.logInfo("Found undefined COS items: " + undefined.toDebugString());
  }

  /**
   * Rejects a null attribute or a type other than the expected one before reading through get.
   */
  private AbstractNode getChecked(CosAttribute attr, CosValueType type) {
    checkType(attr, type);
    return get(attr);
  }

  /**
   * Returns the slot value converted to the attribute's type. An empty slot, or one holding a null
   * node, yields the attribute's default, which is returned without conversion.
   */
  public AbstractNode get(CosAttribute attr) {
    AbstractNode value = values[attr.id];
    if (value == null || value.isNull()) return attr.defaultValue;
    // For example, a NUMBER attribute holding a string node becomes an IntValue built from
    // asCount, and a BOOLEAN attribute holding a number becomes true exactly when intValue is
    // non-zero.
    AbstractNode converted = attr.type.convert(value);
    // Caches the converted node so later reads return it directly; the identity test skips the
    // write when the value already had the right type.
    if (converted != value) values[attr.id] = converted;
    return converted;
  }

  /**
   * Compares types by identity. That works because fromCode hands out only the three shared
   * CosValueType constants. The CosAttribute constructor also calls this after it has set
   * attr.type.
   */
  static void checkType(CosAttribute attr, CosValueType type) {
    if (attr == null) throw new NullPointerException("Null cos dd!");
    if (attr.type != type)
      throw new IllegalArgumentException(attr + " is not of " + type + " type!");
  }

  /**
   * Lists only filled slots, in id order, each as name=value followed by the unit if there is one,
   * separated by a comma and a space.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[COS: ");
    for (int index = 0; index < values.length; index++) {
      AbstractNode value = values[index];
      if (value != null) {
        CosAttribute attr = COS_BY_INDEX[index];
        // Handles a filled slot whose id has no registered attribute by showing the index, e.g.
        // 12(unknown)=value.
        if (attr == null) sb.append(index).append("(unknown)").append('=').append(values[index]);
        else {
          sb.append(attr).append('=').append(values[index]);
          if (attr.unit.length() > 0) sb.append(attr.unit);
        }
        sb.append(',').append(' ');
      }
    }
    // Drops the trailing space and turns the trailing comma into ']', so "[COS: a=1, " becomes
    // "[COS: a=1]"; with no filled slots "[COS: " becomes "[COS]".
    sb.setLength(sb.length() - 1);
    sb.setCharAt(sb.length() - 1, ']');
    return sb.toString();
  }

  /**
   * Looks the attribute up by name and reads it through get; an unknown name yields NullValue.NULL
   * rather than null.
   */
  AbstractNode getByName(String name) {
    CosAttribute attr = CosAttribute.forName(name);
    return attr != null ? get(attr) : NullValue.NULL;
  }

  /**
   * Puts every registered attribute whose effective value is not null into m. Keys are attribute
   * names, not the numeric id strings that loadAttributes reads. Attributes with a default are
   * written even when nothing was loaded for them.
   */
  public void writeTo(ValueMap m) {
    for (CosAttribute attr : COS_BY_INDEX) {
      if (attr == null) continue;
      // Passing attr.type means the type check always passes; the call still goes through get, so
      // stored values are converted and cached as they are written.
      AbstractNode value = getChecked(attr, attr.type);
      if (!value.isNull()) m.put(attr.name, value);
    }
  }
}
