/*
 * Turns each directory, session, domain, mail and rule operation into a parameter table: an
 * integer "cmd" plus named fields. It sends that table over one shared socket and wraps the reply
 * in an APIContext. Most calls flow from a builder method through submit or submitRaw into
 * handleResponse, then exchangeParams, which writes and reads one PacketBuffer while holding the
 * socket's monitor. The JNDI path (listUsersJNDI to apiSubmitJNDI to exchangeAttributes) uses the
 * same socket and lock but carries javax.naming Attributes. Because every exchange and close
 * synchronize on the socket, calls from many threads run one at a time and never interleave on the
 * stream.
 */
package teltabex.applib.api;

import java.io.IOException;
import java.net.Socket;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

/**
 * Socket based implementation of IClient.
 */
public class SocketApiClient implements IClient
{

    /**
     * Takes the same monitor as the exchanges, so closing waits for any request already in
     * progress to read its reply instead of cutting it off midway.
     */
    public void close() throws IOException
    {
        synchronized (socket)
        {
            socket.close();
        }
    }

    /**
     * Sends cmd 0; provider_id is added only when non-null, while org_id, user_id and attrs are
     * always put.
     */
    public APIContext createUser(String providerId, String orgId, String userId, String description) throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 0);
        if (providerId != null)
            fp.put("provider_id", providerId);
        fp.put("org_id", orgId);
        fp.put("user_id", userId);
        fp.put("attrs", description);

        return submit(fp);
    }

    /**
     * Passes -1, the value deleteUserKeepDays treats as "send no preserve_days field".
     */
    public APIContext deleteUser(String userAtDomain) throws IOException
    {
        return deleteUserKeepDays(userAtDomain, -1);
    }
    
    /**
     * Only -1 suppresses preserve_days; every other value, including 0, is sent as an integer
     * field, so deleteUserKeepDays("a@b", 7) sends cmd=2, user_at_domain=a@b and preserve_days=7.
     */
    public APIContext deleteUserKeepDays(String userAtDomain, int days) throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 2);
        fp.put("user_at_domain", userAtDomain);
        if (days != -1)
            fp.putInt("preserve_days", days);

        return submit(fp);
    }

    public APIContext changeAttrs(String userAtDomain, String description) throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 1);
        fp.put("user_at_domain", userAtDomain);
        fp.put("attrs", description);
        return submit(fp);
    }

    public APIContext getAttrs(String userAtDomain, String what) throws IOException
    {

        FormParams fp = new FormParams();
        fp.putInt("cmd", 3);
        fp.put("user_at_domain", userAtDomain);
        fp.put("attrs", what);
        return submit(fp);

    }

    /**
     * Asks the server for two attributes through getAttrs and parses the "&"-separated reply. It
     * derives a byte limit from the megabyte quota and re-encodes the table with mbox_space_limit
     * and mbox_space_used added. A non-zero retcode skips all of this and returns the server's
     * context unchanged.
     */
    public APIContext getSpaceInfo(String userAtDomain) throws IOException
    {
        String what = "md.cos.1=&mbox_msgsize=";
        APIContext ctxt = getAttrs(userAtDomain, what);
        if (ctxt.getRetCode() == 0)
        {
            FormParams info = new FormParams();
            info.parse(ctxt.getResult(), '&');
            // the quota is given in megabytes
            int quotaMegabytes = Integer.parseInt((String) (info.getValue("md.cos.1").first()));
            // The 1024L operands force long arithmetic: a quota of 100 gives 104857600 bytes, and
            // a quota of 2048 gives 2147483648, which would overflow if computed in int.
            long totalSpace = quotaMegabytes * 1024L * 1024L;
            Object usedSpace = info.getValue("mbox_msgsize").first();
            info.put("mbox_space_limit", String.valueOf(totalSpace));
            info.put("mbox_space_used", usedSpace);
            // Keeps the server's retcode and error text, replaces the result with the augmented
            // table encoded in GBK, and carries no raw result object.
            return new APIContext(ctxt.getRetCode(), info.encode("GBK"), ctxt.getErrorInfo(),
                    null);
        }
        return ctxt;
    }

    /**
     * Sends the same fields as getAttrs but under cmd 37.
     */
    public APIContext getAttrsEx(String userAtDomain, String what) throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 37);
        fp.put("user_at_domain", userAtDomain);
        fp.put("attrs", what);
        return submit(fp);
    }

    public APIContext authenticate(String userAtDomain, String passwd) throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 12);
        fp.put("user_at_domain", userAtDomain);
        fp.put("password", passwd);
        return submit(fp);
    }

    public APIContext userExist(String userAtDomain) throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 4);
        fp.put("user_at_domain", userAtDomain);
        return submit(fp);
    }

    /* User tracking */
    public APIContext userLogin(String userAtDomain) throws IOException
    {
        return loginWithAttrs(userAtDomain, "");
    }
    
    /**
     * Ensures the attrs string asks for webname before logging in with cmd 5. A null argument
     * becomes "&webname=", "lang=en" becomes "lang=en&webname=", and a string already containing
     * "&webname=" anywhere is sent unchanged. A successful reply is then checked for extended
     * attributes.
     */
    public APIContext userLoginEx(String userAtDomain, String extraAttrs) throws IOException
    {
        if (extraAttrs == null)
            extraAttrs = "&webname=";
        else if (extraAttrs.indexOf("&webname=") == -1)
            extraAttrs += "&webname=";
        APIContext context = loginWithAttrs(userAtDomain, extraAttrs);
        // Only a zero retcode is inspected; failures are returned to the caller untouched.
        if (context.getRetCode() == 0)
        {
            // a result without attributes means the server lacks extended login
            if (context.getResult().indexOf('&') == -1)
                throw new UnsupportedOperationException("userLoginEx not supported!");
        }
        return context;
    }
    
    /**
     * Shared by userLogin(String) and userLoginEx, so both send cmd 5 with the caller's attrs
     * string.
     */
    private APIContext loginWithAttrs(String userAtDomain, String attrs) throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 5);
        fp.put("user_at_domain", userAtDomain);
        fp.put("attrs", attrs);
        return submit(fp);
    }

    /**
     * Also uses cmd 5 with empty attrs, but carries login context as separate optional fields
     * rather than inside attrs.
     */
    public APIContext userLogin(String userAtDomain, String language,
            String style, String clientip, String verifyip, String verifycookie) throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 5);
        fp.put("user_at_domain", userAtDomain);
        fp.put("attrs", "");
        // Each optional field is sent only when it is non-blank; null or blank leaves it out.
        if (language != null && !language.trim().equals(""))
            fp.put("language", language);
        if (style != null && !style.trim().equals(""))
            fp.put("style", style);
        // The client address travels under the upper-case key REMOTEIP, unlike the other optional
        // fields.
        if (clientip != null && !clientip.trim().equals(""))
            fp.put("REMOTEIP", clientip);
        if (verifyip != null && !verifyip.trim().equals(""))
            fp.put("verifyip", verifyip);
        if (verifycookie != null && !verifycookie.trim().equals(""))
            fp.put("verifycookie", verifycookie);

        return submit(fp);
    }

    /**
     * Logout, timeout (184) and refresh (193) send identical fields, ses_id and an empty attrs,
     * and differ only in cmd: 6, 9 and 10.
     */
    public APIContext userLogout(String sesId) throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 6);
        fp.put("ses_id", sesId);
        fp.put("attrs", "");
        return submit(fp);
    }

    public APIContext sesTimeOut(String sesId) throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 9);
        fp.put("ses_id", sesId);
        fp.put("attrs", "");
        return submit(fp);
    }

    public APIContext sesRefresh(String sesId) throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 10);
        fp.put("ses_id", sesId);
        fp.put("attrs", "");
        return submit(fp);
    }

    /**
     * Stores varValue under sesKey in the session with cmd 7; getSesssionVar reads it back with
     * cmd 8 using the same ses_id and ses_key.
     */
    public APIContext setSessionVar(String sesId, String sesKey, String varValue)
            throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 7);
        fp.put("ses_id", sesId);
        fp.put("ses_key", sesKey);
        fp.put("ses_var", varValue);
        return submit(fp);
    }

    public APIContext getSesssionVar(String sesId, String sesKey) throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 8);
        fp.put("ses_id", sesId);
        fp.put("ses_key", sesKey);
        return submit(fp);

    }

    /* Domain and organization */
    public APIContext addOrg(String orgId, String description) throws IOException
    {
        // addOrg and alterOrg send the same org_id and attrs fields and differ only in cmd, 22
        // versus 23.
        FormParams fp = new FormParams();
        fp.putInt("cmd", 22);
        fp.put("org_id", orgId);
        fp.put("attrs", description);
        return submit(fp);
    }

    public APIContext alterOrg(String orgId, String description) throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 23);
        fp.put("org_id", orgId);
        fp.put("attrs", description);
        return submit(fp);
    }

    public APIContext getOrgInfo(String orgId, String what) throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 24);
        fp.put("org_id", orgId);
        fp.put("attrs", what);
        return submit(fp);
    }

    public APIContext addOrgCos(String orgId, String classname, int numOfClasses)
            throws IOException
    {
        // num_of_classes goes out as an integer via putInt, the same type apiSubmit converts that
        // field to when parsing a text request.
        FormParams fp = new FormParams();
        fp.putInt("cmd", 28);
        fp.put("org_id", orgId);
        fp.put("cos_name", classname);
        fp.putInt("num_of_classes", numOfClasses);
        return submit(fp);
    }

    public APIContext alterOrgCos(String orgId, String classname, int numOfClasses)
            throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 29);
        fp.put("org_id", orgId);
        fp.put("cos_name", classname);
        fp.putInt("num_of_classes", numOfClasses);
        return submit(fp);
    }

    public APIContext delOrgCos(String orgId, String classname) throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 30);
        fp.put("org_id", orgId);
        fp.put("cos_name", classname);
        return submit(fp);
    }

    /**
     * The domain commands 31 to 35 all identify the domain through the domain_name field,
     * including getDomainAlias, whose parameter is named domain25.
     */
    public APIContext addDomain25(String domainName) throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 31);
        fp.put("domain_name", domainName);
        return submit(fp);
    }

    public APIContext addDomainAlias(String domainName, String domainNameAlias)
            throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 32);
        fp.put("domain_name", domainName);
        fp.put("domain_name_alias", domainNameAlias);
        return submit(fp);
    }

    public APIContext delDomainAlias(String domainName, String domainNameAlias)
            throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 33);
        fp.put("domain_name", domainName);
        fp.put("domain_name_alias", domainNameAlias);
        return submit(fp);
    }

    public APIContext getDomainAlias(String domain25) throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 34);
        fp.put("domain_name", domain25);
        return submit(fp);
    }

    public APIContext delDomain25(String domainName) throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 35);
        fp.put("domain_name", domainName);
        return submit(fp);
    }

    public APIContext addOrgDomain(String orgId, String domainName) throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 26);
        fp.put("org_id", orgId);
        fp.put("domain_name", domainName);
        return submit(fp);
    }

    public APIContext delOrgDomain(String orgId, String domainName) throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 27);
        fp.put("org_id", orgId);
        fp.put("domain_name", domainName);
        return submit(fp);
    }

    /* Mail alias */
    public APIContext addSmtpAlias(String userAtDomain, String aliasUserAtDomain)
            throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 45);
        fp.put("user_at_domain", userAtDomain);
        fp.put("alias_user_at_domain", aliasUserAtDomain);
        return submit(fp);
    }

    public APIContext getSmtpAlias(String userAtDomain) throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 46);
        fp.put("user_at_domain", userAtDomain);
        return submit(fp);
    }

    public APIContext delSmtpAlias(String userAtDomain, String aliasUserAtDomain)
            throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 47);
        fp.put("user_at_domain", userAtDomain);
        fp.put("alias_user_at_domain", aliasUserAtDomain);
        return submit(fp);
    }

    public APIContext domainExist(String domainName) throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 49);
        fp.put("domain_name", domainName);
        return submit(fp);
    }

    public APIContext getOrgListByDomain(String domainName) throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 50);
        fp.put("domain_name", domainName);
        return submit(fp);
    }

    /* mail access */
    public APIContext getMailInfo(String userAtDomain, String mailInfoStr)
            throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 52);
        fp.put("user_at_domain", userAtDomain);
        fp.put("mid", mailInfoStr);
        return submit(fp);
    }

    public APIContext listMailInfos(String userAtDomain, String listSuffix)
            throws IOException
    {
        // Uses submitRaw, so a reply whose result is not a String stays available as an object in
        // the APIContext instead of being flattened to text.
        FormParams fp = new FormParams();
        fp.putInt("cmd", 68);
        fp.put("user_at_domain", userAtDomain);
        fp.put("options", listSuffix);
        return submitRaw(fp);
    }

    public APIContext listDeliveryStatus(String userAtDomain, String options) throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 380);
        fp.put("user_at_domain", userAtDomain);
        fp.put("options", options);
        return submit(fp);
    }

    public APIContext getNewMailInfos(String userAtDomain, String info) throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 69);
        fp.put("user_at_domain", userAtDomain);
        fp.put("options", info);

        return submitRaw(fp);
    }

    public APIContext getPopWeb(String userAtDomain, String webName) throws IOException
    {
        // attrs is omitted entirely when webName is null; the reply goes through submitRaw.
        FormParams fp = new FormParams();
        fp.putInt("cmd", 203);
        fp.put("user_at_domain", userAtDomain);
        if (webName != null)
            fp.put("attrs", webName);
        return submitRaw(fp);
    }


    /**
     * The data argument is placed into the table as the given object, with no conversion, before
     * going through submitRaw.
     */
    public APIContext mailDeliveryPrepareBatch(Object data, String sendoption) throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 70);
        fp.put("data", data);
        fp.put("options", sendoption);
        return submitRaw(fp);
    }

    public APIContext mailDeliveryBatch(String jobid, String from, String sendoption)
            throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 71);
        fp.put("mid", jobid);
        fp.put("u", from);
        fp.put("options", sendoption);
        return submitRaw(fp);
    }

    /**
     * deleteMailInfos, like listMailInfos and mailDeliveryBatch, uses submitRaw so non-string
     * results are preserved.
     */
    public APIContext deleteMailInfos(String mailInfoStr, String user, String options)
            throws IOException
    {
        FormParams fp = new FormParams();
        fp.putInt("cmd", 72);
        fp.put("mid", mailInfoStr);
        fp.put("u", user);
        fp.put("options", options);
        return submitRaw(fp);
    }

    /**
     * Flattening variant: any result becomes a string and the raw object is dropped.
     */
    public APIContext submit(FormParams fp) throws IOException
    {
        return handleResponse(fp, true);
    }
    
    /**
     * Raw variant: a String result fills both the string and the object; any other result is kept
     * only as the object.
     */
    public APIContext submitRaw(FormParams fp) throws IOException
    {
        return handleResponse(fp, false);
    }

    /**
     * Runs one exchange and reads retcode, errmsg and result from the reply. retcode must be
     * present and an Integer, or the cast fails. For example, retcode 0 with a nested FormParams
     * result yields its GBK encoding and a null object when transform is true. When transform is
     * false it yields a null string and the FormParams itself.
     */
    private APIContext handleResponse(FormParams fp, boolean transform) throws IOException
    {
        FormParams response = exchangeParams(fp);
        int retCode = (Integer) response.getFirst("retcode");
        String errInfo = (String) response.getFirstOrDefault("errmsg", null);
        Object result = response.getFirstOrDefault("result", null);
        // A plain success with neither result nor error returns the shared OK_CONTEXT, so no new
        // object is allocated for it.
        if (retCode == 0 && result == null && errInfo == null)
            return OK_CONTEXT;
        String resultStr = null;
        if (result != null)
        {
            if (transform)
            {
                // nested parameters are encoded back into a form string
                if (result instanceof FormParams)
                    resultStr = ((FormParams) result).encode("GBK");
                else
                    resultStr = result.toString();
                // Clearing the object means transformed contexts expose the result only through
                // its string form.
                result = null;
            }
            else if (result instanceof String)
                resultStr = (String) result;
        }
        return new APIContext(retCode, resultStr, errInfo, result);
    }
    
    public APIContext apiSubmitJNDI(Attributes jndiAttrs) throws IOException, NamingException
    {
        // NB: must ensure that cmd value is 4 bytes int
        Attribute cmdAttr = jndiAttrs.get("cmd");
        // Rejects, before anything is written, a missing cmd, a cmd with several values or a cmd
        // whose value is not an Integer (a Long or String, for example).
        if (cmdAttr == null || cmdAttr.size() != 1 || !(cmdAttr.get() instanceof Integer))
            throw new IllegalArgumentException("invalid cmd - " + cmdAttr);
        // The reply replaces the parameter reference; from here on jndiAttrs holds the server's
        // attributes, and its retcode must be an Integer.
        jndiAttrs = exchangeAttributes(jndiAttrs);
        int retCode = ((Integer) jndiAttrs.get("retcode").get()).intValue();
        Attribute errAttr = jndiAttrs.get("errmsg");
        Attribute resultAttr = jndiAttrs.get("result");
        if (retCode == 0 && resultAttr == null && errAttr == null)
            return OK_CONTEXT;
        Object result = null;
        String resultStr = null;
        String errInfo = (errAttr != null) ? (String) errAttr.get() : null;
        // Only the first value of result is used; an empty result attribute leaves both the object
        // and the string null. Unlike submit, the raw object is always kept.
        if (resultAttr != null && resultAttr.size() > 0)
        {
            result = resultAttr.get();
            if (result instanceof String)
                resultStr = (String) result;
        }
        return new APIContext(retCode, resultStr, errInfo, result);
    }

    /**
     * Sends one request and reads one response while holding the socket's monitor. Writing and
     * reading must stay in the same synchronized block, or two threads could interleave their
     * requests and each read the other's reply. A new PacketBuffer is made per exchange, so no
     * buffer state carries from one call to the next.
     */
    public FormParams exchangeParams(FormParams parms) throws IOException
    {
        synchronized (socket)
        {
            PacketBuffer pb = new PacketBuffer();
            pb.writeTable(parms);
            PacketIO.write(socket.getOutputStream(), pb);
            PacketIO.read(socket.getInputStream(), pb);
            return pb.readTable();
        }
    }

    /**
     * Same single locked write-then-read cycle as exchangeParams, but the packet is built from and
     * decoded into JNDI Attributes.
     */
    public Attributes exchangeAttributes(Attributes attrs) throws IOException, NamingException
    {
        synchronized (socket)
        {
            PacketBuffer pb = new PacketBuffer();
            pb.writeAttributes(attrs);
            PacketIO.write(socket.getOutputStream(), pb);
            PacketIO.read(socket.getInputStream(), pb);
            return pb.readAttributes();
        }
    }

    /**
     * Accepts a whole request as an "&"-separated string decoded as GBK. Parsed values are
     * strings, so the first value of cmd, cos_id and num_of_classes is replaced by an Integer to
     * match what putInt would send. For example, "cmd=4&user_at_domain=a@b" is submitted with cmd
     * as the Integer 4.
     */
    public APIContext apiSubmit(String params) throws IOException
    {   
        FormParams fp = new FormParams();
        fp.parse(params, '&', "GBK");
        
        ParamValue cmdValue  = fp.requireValue("cmd");
        ParamValue cosIdValue = fp.findValue("cos_id");
        if (null != cosIdValue)
            cosIdValue.set(0, Integer.valueOf((String)cosIdValue.first()));
        
        ParamValue classValue = fp.findValue("num_of_classes");
        if (null != classValue)
            classValue.set(0, Integer.valueOf((String)classValue.first()));
            
        cmdValue.set(0, Integer.valueOf((String)cmdValue.first()));
        
        return submit(fp);
    }

	public APIContext addUnit(String orgId, String orgUnitId, String attrs)
			throws IOException {
		// The organisation-unit commands 304 to 307 all address the unit by the org_id and
		// org_unit_id pair.
		FormParams params = new FormParams();
        params.putInt("cmd", 304);
        params.put("org_id", orgId);
        params.put("org_unit_id", orgUnitId);
        params.put("attrs", attrs);
        return submit(params);
	}

	public APIContext delUnit(String orgId, String orgUnitId) throws IOException {
		FormParams params = new FormParams();
        params.putInt("cmd", 305);
        params.put("org_id", orgId);
        params.put("org_unit_id", orgUnitId);
        return submit(params);
	}

	public APIContext getUnitAttrs(String orgId, String orgUnitId, String attrs)
			throws IOException {
		FormParams params = new FormParams();
        params.putInt("cmd", 306);
        params.put("org_id", orgId);
        params.put("org_unit_id", orgUnitId);
        params.put("attrs", attrs);
        return submit(params);
	}

	public APIContext setUnitAttrs(String orgId, String orgUnitId, String attrs)
			throws IOException {
		FormParams params = new FormParams();
        params.putInt("cmd", 307);
        params.put("org_id", orgId);
        params.put("org_unit_id", orgUnitId);
        params.put("attrs", attrs);
        return submit(params);
	}

	public APIContext getDomainList() throws IOException {
		// Sends only cmd, so the request carries no filter fields.
		FormParams params = new FormParams();
        params.putInt("cmd", 51);       
        return submit(params);
	}

	public APIContext getOrgList() throws IOException {
		FormParams params = new FormParams();
        params.putInt("cmd", 43);       
        return submit(params);
	}

	public APIContext getOrgCosUser(String orgId, int cosId) throws IOException {
		// cos_id is sent as an integer here, as in getOrgCosUserMax.
		FormParams params = new FormParams();
        params.putInt("cmd", 42);
        params.put("org_id", orgId);
        params.putInt("cos_id", cosId);
        return submit(params);
	}

	public APIContext getOrgCosUserMax(String orgId, int cosId)
			throws IOException {
		FormParams params = new FormParams();
        params.putInt("cmd", 44);  
        params.put("org_id", orgId);
        params.putInt("cos_id", cosId);
        return submit(params);
	}

	public APIContext setOA(String userAtDomain) throws IOException {
		FormParams params = new FormParams();
        params.putInt("cmd", 40);  
        params.put("user_at_domain", userAtDomain);
        return submit(params);
	}

	public APIContext renameUser(String oldUserAtDomain, String newUserId)
			throws IOException {
		FormParams params = new FormParams();
        params.putInt("cmd", 59);  
        params.put("user_at_domain", oldUserAtDomain);
        params.put("new_user_id", newUserId);
        return submit(params);
	}

	public APIContext moveUser(String userAtDomain, String attrs)
			throws IOException {
		FormParams params = new FormParams();
        params.putInt("cmd", 60);  
        params.put("user_at_domain", userAtDomain);
        params.put("attrs", attrs);
        return submit(params);
	}

	public APIContext batchSendSubmit(String mailfrom,
			byte[] filecontent, String sendoption) throws IOException {
		FormParams params = new FormParams();
        params.putInt("cmd", 321);
        // A null sender is sent as an empty string rather than omitted; the file bytes travel in
        // the data field and the reply goes through submit, so any result becomes a string.
        params.put("u", mailfrom !=null? mailfrom : "");
        params.put("data", filecontent);
        params.put("options", sendoption);
        return submit(params);
	}
	
	public APIContext batchSendControl(String jobid,
			String action, String returnValue) throws IOException {
		FormParams params = new FormParams();
        params.putInt("cmd", 322);
        params.put("job_id", jobid);
        params.put("action", action);
        params.put("returns", returnValue);
        return submit(params);
	}
	
	public APIContext createObj(String attrs)throws IOException{
		// The object commands are not numbered in call order: create 324, set 325, delete 326, get
		// 328.
		FormParams params = new FormParams();
        params.putInt("cmd", 324);  
        params.put("attrs", attrs);
        return submit(params);
	}
	
	public APIContext deleteObj(String objUid)throws IOException{
		FormParams params = new FormParams();
        params.putInt("cmd", 326);  
        params.put("obj_uid", objUid);
        return submit(params);
	}

	public APIContext getObjAttrs(String objUid, String attrs)throws IOException{
		FormParams params = new FormParams();
        params.putInt("cmd", 328);  
        params.put("obj_uid", objUid);
        params.put("attrs", attrs);
        return submit(params);
	}
	
	public APIContext setObjAttrs(String objUid,String attrs)throws IOException{
		FormParams params = new FormParams();
        params.putInt("cmd", 325);  
        params.put("obj_uid", objUid);
        params.put("attrs", attrs);
        return submit(params);
	}
	
	/**
	 * Builds a nested request for cmd 302. The attrs attribute holds its own Attributes set: an
	 * optional total flag, plus either the requested user attribute names under "u" or "u" set to
	 * 0. scope is 2 when recursive and 1 otherwise. filter and order are added only when
	 * non-empty, while skip and limit are always sent.
	 */
	public APIContext listUsersJNDI(String orgId, String orgUnitId,
	        boolean recursive, boolean returnTotal, String[] userAttrs,
	        Attributes[] filters, String[] order, int skip, int limit)
            throws IOException, NamingException
    {
	    Attributes uaAttrs = new BasicAttributes();
        if (returnTotal)
            uaAttrs.put(makeBooleanAttribute("total", true));
        // A null or empty userAttrs array counts as "no user attributes", which sends u=0 instead
        // of a list.
        boolean userSpecified = (userAttrs != null && userAttrs.length > 0); 
        if (userSpecified)
            uaAttrs.put(makeMultiAttribute("u", userAttrs));
        else
            uaAttrs.put(makeBooleanAttribute("u", false));
        
        Attributes uaParams = new BasicAttributes();
        uaParams.put(makeIntAttribute("cmd", 302));
        uaParams.put(makeAttribute("org_id", orgId));
        uaParams.put(makeAttribute("org_unit_id", orgUnitId));
        uaParams.put(makeIntAttribute("scope", 
                recursive ? 2 : 1));
        uaParams.put(makeAttribute("attrs", uaAttrs));
        if (filters != null && filters.length > 0)
            uaParams.put(makeMultiAttribute("filter", filters));
        if (order != null && order.length > 0)
            uaParams.put(makeMultiAttribute("order", order));
        uaParams.put(makeIntAttribute("skip", skip));
        uaParams.put(makeIntAttribute("limit", limit));
        
        APIContext context = apiSubmitJNDI(uaParams);
        if (context.getRetCode() == 0)
        {
            // On success the result object is cast to Attributes, so a successful reply must carry
            // an Attributes result.
            Attributes respAttrs = (Attributes) context.getResultEx();
            if (userSpecified && respAttrs.get("u") == null)
            {
                // users were requested: make sure an empty ordered "u" attribute exists
                respAttrs.put(new BasicAttribute("u", true));
            }
        }
        return context;
    }

	public APIContext createRule(String orgId, String attrs) throws IOException {
		FormParams params = new FormParams();
        params.putInt("cmd", 360);
        params.put("org_id", orgId);
        params.put("attrs", attrs);
        return submit(params);
	}

	public APIContext changeRule(String orgId, int filterId, String attrs)
			throws IOException {
		FormParams params = new FormParams();
        params.putInt("cmd", 361);
        params.put("org_id", orgId);
        params.putInt("filter_id", filterId);
        params.put("attrs", attrs);
        return submit(params);
	}

	public APIContext getRuleAttrs(String orgId, int filterId, String attrs)
			throws IOException {
		FormParams params = new FormParams();
        params.putInt("cmd", 363);
        params.put("org_id", orgId);
        params.putInt("filter_id", filterId);
        params.put("attrs", attrs);
        return submit(params);
	}

	public APIContext listRules(String orgId, int types, String options) throws IOException {
		FormParams params = new FormParams();
        params.putInt("cmd", 364);
        params.put("org_id", orgId);
        params.putInt("handle_type", types);
        params.put("options", options);
        return submit(params);
	}

	public APIContext filterResult(String orgId, int filterId, String options)
			throws IOException {
		FormParams params = new FormParams();
        params.putInt("cmd", 365);  
        params.put("org_id", orgId);
        params.putInt("filter_id", filterId);
        params.put("options", options);
        return submit(params);
	}

	public APIContext deleteRule(String orgId, int filterId) throws IOException {
		FormParams params = new FormParams();
        params.putInt("cmd", 362);
        params.put("org_id", orgId);
        params.putInt("filter_id", filterId);
        return submit(params);
	}
	
    /**
     * Booleans go over the wire as integers, true as 1 and false as 0.
     */
    private static Attribute makeBooleanAttribute(String id, boolean bval)
    {
        return makeIntAttribute(id, (bval) ? 1 : 0);
    }

    private static Attribute makeIntAttribute(String id, int ival)
    {
        return makeAttribute(id, new Integer(ival));
    }

    /**
     * Every single-valued attribute is created as an ordered BasicAttribute.
     */
    private static Attribute makeAttribute(String id, Object value)
    {
        return new BasicAttribute(id, value, true);
    }
    
    /**
     * Values are added in array order to an ordered attribute, so the order of filter and order
     * entries reaches the server unchanged.
     */
    private static Attribute makeMultiAttribute(String id, Object[] values)
    {
        Attribute attr = new BasicAttribute(id, true);
        for (int i = 0; i < values.length; i++)
            attr.add(values[i]);
        return attr;
    }

    /**
     * The one connection used by every exchange; its monitor is also the lock that keeps each
     * request paired with its own reply.
     */
    private final Socket socket;

    /**
     * Disables Nagle's algorithm so each small request packet is sent at once rather than held
     * back waiting to be coalesced.
     */
    public SocketApiClient(Socket socket) throws IOException
    {
        socket.setTcpNoDelay(true);
        this.socket = socket;
    }
    
    /**
     * Shared success result with retcode 0 and no result, error or object, returned by both
     * handleResponse and apiSubmitJNDI for bare successes.
     */
    public static final APIContext OK_CONTEXT = new APIContext(0, null, null, null);
    
}
