/*
 * Exception for a failed service client call that keeps the client's numeric error code and
 * address. Its detail tag is the prefix plus a code suffix. Its reason comes from a subclass's
 * detail lookup, or else a fixed name for the network codes -2 to -5. Its category code comes from
 * resolveCode, which subclasses override.
 */
package teltabex.applib.api;

import java.net.InetSocketAddress;

public class NetworkException extends ApiException
{
    /**
     * Raw client error code, separate from the short category code held by ApiException.
     */
    private int errorCode;
    protected InetSocketAddress address;

    protected NetworkException(int errorCode, String message, short code,
                               String prefix) {
        super(message, code, nameWithSuffix(prefix, errorCode));
        this.errorCode = errorCode;
    }

    public NetworkException(ServiceClient client, String prefix) {
        this(client.getCode(), client.getMessage(), (short)-1, prefix);
        // resolveCode runs before any subclass constructor body, so an override may rely only on
        // the client argument; a field it sets keeps its value only if that field has no
        // initializer.
        setCode(resolveCode(client));
        this.address = client.getAddress();
    }

    @Override
    public InetSocketAddress getAddress() { return this.address; }

    public int getErrorCode() { return this.errorCode; }

    @Override
    public String getReason() {
        // Subclass detail text comes first; with no detail class, code -5 gives NET_ERR_TIMEOUT
        // and other codes give null.
        String reason = getDetailText();
        if (reason != null) return reason;
        return nameOf(this.errorCode);
    }

    public String getDetailText() {
        ErrorDetail detail = resolveDetail();
        return detail != null ? detail.getText() : null;
    }

    public ErrorDetail resolveDetail() {
        // Looks up the raw error code within the subclass's detail class; with no class there is
        // no detail.
        Class detailCls = getDetailClass();
        if (detailCls != null)
            return (ErrorDetail)ErrorFactory.lookup(getErrorCode(), detailCls);
        return null;
    }

    protected Class getDetailClass() { return null; }

    protected short resolveCode(ServiceClient client) {
        return mapCode(client.getCode());
    }

    /**
     * Network codes -2 to -5 map to category 1, and every other code maps to -1.
     */
    public static short mapCode(int errCode) {
        switch (errCode) {
        case -2:
        case -3:
        case -4:
        case -5:
            return 1;
        default:
            return -1;
        }
    }

    public static String nameOf(int errCode) {
        switch (errCode) {
        case -2:
            return "NET_ERR_CONNECT";
        case -3:
            return "NET_ERR_CONNECT_TIMEOUT";
        case -4:
            return "NET_ERR";
        case -5:
            return "NET_ERR_TIMEOUT";
        default:
            return null;
        }
    }

    /**
     * ("UD", -4) gives UD_N10 and ("UD", 42) gives UD0042; other negative codes fall through to
     * UD_ERR.
     */
    public static String nameWithSuffix(String name, int errCode) {
        switch (errCode) {
        case -2:
            return name + "_N00";
        case -3:
            return name + "_N01";
        case -4:
            return name + "_N10";
        case -5:
            return name + "_N11";
        default:
            return formatCode(name, errCode);
        }
    }
}
