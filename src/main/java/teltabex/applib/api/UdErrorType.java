package teltabex.applib.api;

/**
 * Details of the UD failure codes the client sets itself; other codes have none (null).
 */
public enum UdErrorType implements ErrorDetail {
    NET_ERR_CONNECT(-2, "connect failed"),
    NET_ERR_CONNECT_TIMEOUT(-3, "connect timed out"),
    NET_ERR(-4, "send or receive failed"),
    NET_ERR_TIMEOUT(-5, "send or receive timed out");

    private final int code;
    private final String text;

    UdErrorType(int code, String text) {
        this.code = code;
        this.text = text;
    }

    public static UdErrorType fromCode(int code) {
        for (UdErrorType t : values()) {
            if (t.code == code) {
                return t;
            }
        }
        return null;
    }

    @Override
    public String getText() {
        return text;
    }
}
