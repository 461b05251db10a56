/*
 * Unchecked exception whose message is rebuilt on every call. It joins a detail tag, an optional
 * socket address, an optional reason and the base message, and uses a code tag when the first
 * three are all absent. Subclasses override getReason and getAddress to add network context. The
 * short code defaults to -1, which renders as INTERNAL_ERR. initCause is routed through withCause
 * so chained calls keep the subclass type.
 */
package teltabex.applib.api;

import java.net.InetSocketAddress;

public class ApiException extends RuntimeException
{
    /**
     * Numeric category; -1 means no category and selects the INTERNAL_ERR tag in buildMessage.
     */
    private short code;
    private String detail;

    public ApiException(String msg, short code, String detail) {
        super(msg);
        this.code = code;
        this.detail = detail;
    }

    public ApiException(String msg, short code) {
        this(msg, code, null);
    }

    public ApiException(String msg) {
        this(msg, (short)-1, null);
    }

    public ApiException withCause(Throwable ex) {
        super.initCause(ex);
        return this;
    }

    public void setCode(short code) {
        this.code = code;
    }

    public String getDetail() {
        return this.detail;
    }

    public String getReason() {
        return null;
    }

    public InetSocketAddress getAddress() {
        return null;
    }

    public String buildMessage() {
        String detail = getDetail();
        String reason = getReason();
        String s = getBaseMessage();

        StringBuilder ss = new StringBuilder();
        if (detail != null) ss.append(detail);
        if (getAddress() != null) {
            String addr = getAddress().toString();
            // The leading slash that InetSocketAddress.toString puts before a bare address is
            // stripped.
            if (addr.length() > 0 && addr.charAt(0) == '/')
                addr = addr.substring(1);
            if (ss.length() == 0) ss.append("???");
            ss.append('@').append(addr);
        }
        if (reason != null) {
            if (ss.length() > 0) ss.append(' ');
            ss.append('(').append(reason).append(')');
        }
        // Reached only when detail, address and reason are all absent; code 7 with message m gives
        // (CM_ERR_7): m.
        if (ss.length() == 0) {
            if (this.code == -1)
                ss.append("(INTERNAL_ERR)");
            else
                ss.append("(CM_ERR_").append(this.code).append(')');
        }
        ss.append(": ").append(s);
        return ss.toString();
    }

    /**
     * Message as passed to the constructor, without the prefix that getMessage adds.
     */
    public String getBaseMessage() {
        return super.getMessage();
    }

    @Override
    public String getMessage() {
        return buildMessage();
    }

    @Override
    public String toString() {
        return buildMessage();
    }

    /**
     * Zero-pads non-negative codes to four digits: ("UD", 5) gives UD0005, ("UD", 123) gives
     * UD0123, ("UD", 12345) gives UD12345, and any negative code gives UD_ERR.
     */
    public static String formatCode(String name, int code) {
        if (code < 0) return name + "_ERR";
        // use %04d
        if (code < 10)
            return name + "000" + code;
        if (code < 100)
            return name + "00" + code;
        if (code < 1000)
            return name + "0" + code;
        return name + code;
    }

    @Override
    public Throwable initCause(Throwable cause) {
        return withCause(cause);
    }
}
