/*
 * Parses and rebuilds a comma-separated name of the form un=...,dn=...,dd=...,ou=(...) with an
 * optional trailing id=..., keeping each part in a field. parse clears the fields and then fills
 * them in order, returning false at the first token that is missing, has the wrong key or has a
 * non-numeric scope. toString writes the same order back, so a parsed value round-trips. equals
 * and hashCode cover all five fields, and the org accessors split the stored organization path on
 * ';' into ou=, org= and pro= segments.
 */
package teltabex.applib.api;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * A distinguished name.<BR>
 * The following table defines the DN keys.
 * <table border='1'>
 * <tr><th>field</th><th>meaning</th></tr>
 * <tr><td>"dd"</td><td>Domain scope</td></tr>
 * <tr><td>"dn"</td><td>Domain name</td></tr>
 * <tr><td>"ou"</td><td>Organization path: organization units ("ou"),
 *     organization ("org") and title ("pro")</td></tr>
 * <tr><td>"un"</td><td>User name(address before @)</td></tr>
 * <tr><td>"id"</td><td>Record id (optional)</td></tr>
 * </table>
 */
public final class DistinguishedName

{

    protected String uid = "";//用户码
    protected String domain = "";//域名
    protected int scope = 0;//域别
    protected String orgPath = "";//组织机构
    protected long recordId = 0;//资源ID
    
    
    public DistinguishedName()
    {}


    //-------------------------------------------------------------------------

    protected String extractString(String token, String field)
    {
        // Keys compare ignoring case, and the value is everything after the first '='; e.g. token
        // UN=x1 with field un gives x1, while dn=x1 or a token without '=' gives null.
        int index = token.indexOf('=');
        if(index < 0)
        {
            return null;
        }
        else if(!token.substring(0, index).equalsIgnoreCase(field))
        {
            return null;
        }
        return token.substring(index + 1);
    }

    protected Integer extractInteger(String token, String field)
    {
        int index = token.indexOf('=');
        if(index < 0)
        {
            return null;
        }
        else if(!token.substring(0, index).equalsIgnoreCase(field))
        {
            return null;
        }
        try
        {
            return Integer.valueOf(token.substring(index + 1));
        }
        catch(NumberFormatException ex)
        {
            // A non-numeric value counts as missing, so parse returns false.
            return null;
        }
    }

    protected Long extractLong(String token, String field)
    {
        int index = token.indexOf('=');
        if(index < 0)
        {
            return null;
        }
        else if(!token.substring(0, index).equalsIgnoreCase(field))
        {
            return null;
        }
        // Unlike extractInteger, a non-numeric value is not caught here, so its
        // NumberFormatException propagates out of parse.
        return Long.valueOf(token.substring(index + 1));
    }

    //-------------------------------------------------------------------------

    public Object clone()
    {
        // Strings are immutable, so copying the references yields an independent copy.
        DistinguishedName another = new DistinguishedName();
        another.uid = this.uid;
        another.domain = this.domain;
        another.scope = this.scope;
        another.orgPath = this.orgPath;
        another.recordId = this.recordId;
        return another;
    }

    public boolean equals(Object object)
    {
        if(this == object)
        {
            return true;
        }
        if(!(object instanceof DistinguishedName))
        {
            return false;
        }

        DistinguishedName d = (DistinguishedName) object;

        //根据人员，域名，域别和组织机构编码来判断是否是同一个dn
        return this.recordId==d.recordId 
        		&& this.scope == d.scope 
                && this.uid.equals(d.uid)
                && this.domain.equals(d.domain)
                && this.orgPath.equals(d.orgPath);
    }

    public int hashCode()
    {
        // Mixes the same five fields that equals compares, so equal names hash alike; the high and
        // low 32 bits of recordId are folded together.
        int result;
        result = uid.hashCode();
        result = 31 * result + domain.hashCode();
        result = 31 * result + scope;
        result = 31 * result + orgPath.hashCode();
        result = 31 * result + (int)(recordId ^ (recordId >>> 32));
        return result;
    }

    //-------------------------------------------------------------------------

    public void clearFields()
    {
        uid = "";
        domain = "";
        scope = 0;
        orgPath = "";
        recordId = 0;
    }

    public boolean parse(String distinguishedName)
    {
        // Clearing first stops values from an earlier parse leaking through, but a false return
        // can still leave the fields parsed before the failing token set.
        clearFields();

        // Commas and NUL characters both separate tokens, and empty tokens are skipped; a comma
        // inside the ou value would split it into extra tokens.
        StringTokenizer tokenizer = new StringTokenizer(distinguishedName, ",\0");
        String userToken, domainToken, scopeToken, orgToken, idToken;
        try
        {
            userToken = tokenizer.nextToken();
            domainToken = tokenizer.nextToken();
            scopeToken = tokenizer.nextToken();
            orgToken = tokenizer.nextToken();

            // Only a fifth token is read; anything after it is ignored.
            if(tokenizer.hasMoreTokens())
            {
                idToken = tokenizer.nextToken();
            }
            else
            {
                idToken = null;
            }
        }
        catch(NoSuchElementException ex)
        {
            return false;
        }

        uid = extractString(userToken, "un");
        if(uid == null)
        {
            return false;
        }

        domain = extractString(domainToken, "dn");
        if(domain == null)
        {
            return false;
        }

        Integer scopeValue = extractInteger(scopeToken, "dd");
        if(scopeValue == null)
        {
            return false;
        }
        this.scope = scopeValue.intValue();

        //格式规定
        //无organization,  ou=(...); pro=...
        //n个organization, ou=(...); org=...; pro=...
        String orgArray = extractString(orgToken, "ou");
        if(orgArray == null)
        {
            return false;
        }
        else if(orgArray.charAt(0) == '(' && orgArray.charAt(orgArray.length() - 1) == ')')
        {
            orgArray = orgArray.substring(1, orgArray.length() -1);
        }
        orgPath = orgArray;

      if (null != idToken) {
    	  Long idValue = extractLong(idToken, "id");
    	  // A wrong key leaves recordId at 0, which toString treats as no id.
    	  recordId = idValue != null ? idValue.longValue() : 0;
      }
        
        return true;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("un");
        sb.append('=');
        sb.append(uid);
        sb.append(",");

        sb.append("dn");
        sb.append('=');
        sb.append(domain);
        sb.append(",");

        sb.append("dd");
        sb.append('=');
        sb.append(scope);
        sb.append(",");

        sb.append("ou");
        sb.append('=');
        sb.append('(');
        sb.append(orgPath);
        sb.append(')');

        // A recordId of 0 means no id, so a name parsed without an id is written back without one.
        if (recordId != 0) {
            sb.append(",");
    
        	sb.append("id");
        	sb.append('=');
        	sb.append(recordId);        	
        }

        return sb.toString();
    }

    //-------------------------------------------------------------------------

    public String getUid()
    {
        return uid;
    }

    public int getScope()
    {
        return scope;
    }

    public String getAddress()
    {
        return uid + '@' + domain;
    }

    public String getOrganization()
    {
        String org;
        String txt = this.orgPath;

        // n个organization: ou=...; ou=...; org=...
        // 1个organization: ou=...; org=...
        // 无organization:  ou=...; pro=...
        int index = txt.lastIndexOf(';');
        if(index == -1)
        {
            return "";
        }
        //取上一个分号到org分号之间的值
        int p = txt.lastIndexOf(';', index - 1);
        // Takes the segment between the last two semicolons: for ou=A;org=B;pro=C, index is 10 and
        // p is 4, giving org=B and so B; with a single semicolon p is -1 and the first segment is
        // tested.
        org = txt.substring(p + 1, index);
        return org.startsWith("org=") ? org.substring(4).trim() : "";
    }

    public String getOrgUnit()
    {
        String orgUnit, txt = this.orgPath;

        // n个organization: ou=...; ou=...; org=...
        // 1个organization: ou=...; org=...
        // 无organization:  ou=...; pro=...
        if(!txt.startsWith("ou="))
        {
            return null;
        }
        int p = txt.indexOf(';');
        if(p < 0)
        {
            // A path that starts with ou= but has no ';' is rejected rather than read whole.
            throw new IllegalArgumentException(txt);
        }
        // Skips the three characters of ou=; e.g. ou=A;org=B;pro=C gives A.
        orgUnit = txt.substring(3,p);
        return orgUnit.trim();
    }

    public String[] getOrgUnits()
    {
        String[] orgUnits;
        String txt = this.orgPath;

        // n个organization: ou=...; ou=...; org=...
        // 1个organization: ou=...; org=...
        // 无organization:  ou=...; pro=...
        String[] units = txt.split(";");
        // A path with no ';' yields one segment and so no units.
        if(units.length < 2)
        {
            return new String[0];
        }
        else if(!(units[units.length - 1].startsWith("pro="))
            || !(units[units.length - 2].startsWith("org=")))
        {
            // Reached when the last two segments are not org= and pro= in that order; e.g.
            // ou=A;pro=C has no org= segment.
            throw new IllegalArgumentException(txt);
        }

        // Every segment before org= and pro= must be an ou= unit; e.g. ou=A;ou=B;org=C;pro=D gives
        // [A, B].
        orgUnits = new String[units.length - 2];
        String u;
        for(int i = 0; i < orgUnits.length; i++)
        {
            u = units[i];
            if(!u.startsWith("ou="))
            {
                throw new IllegalArgumentException(txt);
            }
            orgUnits[i] = u.substring(3).trim();
        }
        return orgUnits;
    }

}
