/*
 * Network exception tagged UD. Its category code comes from the per-code table in resolveCode,
 * where some entries are refined by the message text or by boolean flags in the client's variant.
 * Its detail comes from UdErrorType.
 */
package teltabex.applib.api;

public class UdException extends NetworkException
{
    public static final ClientErrorListener handler = new UdErrorThrower();

    /**
     * Set during construction when a 202 error carries the pwdexpiry flag; it has no initializer,
     * so that value survives.
     */
    private boolean pwdExpiry;

    public UdException(ServiceClient client) {
        super(client, "UD");
    }

    @Override
    protected short resolveCode(ServiceClient client) {
        // Runs inside the superclass constructor. Code 103 gives 5 when the message contains
        // unknown field, otherwise 6. Code 102 checks ingraylist before dynamicpwdexhaust, so a
        // variant with both flags gives 4006. Codes not listed use the network mapping.
        switch (client.getCode()) {
        // Code 0 is not expected here and fails with AssertionError.
        case 0: throw new AssertionError();
        case 103:
            String message = client.getMessage();
            if (message != null && message.indexOf("unknown field") >= 0)
                return 5;
            return 6;
        case 104:
            return 4001;
        case 105:
            return 4002;
        case 112:
            return 4004;
        case 102:
            if (client.getVariant().getBoolean("ingraylist"))
                return 4006;
            else if (client.getVariant().getBoolean("dynamicpwdexhaust"))
                return 4008;
            return 4003;
        case 108:
            return 6001;
        case 114:
            return 4007;
        case 117:
            return 4011;
        case 202:
            if (client.getVariant().getBoolean("pwdexpiry"))
                this.pwdExpiry = true;
            return 4005;
        case 203:
            return 203;
        case 204:
            return 204;
        case 205:
            return 1014;
        case 206:
            return 4010;
        default:
            return super.resolveCode(client);
        }
    }

    public UdErrorType toUdError() {
        return UdErrorType.fromCode(getErrorCode());
    }

    @Override
    protected Class getDetailClass() {
        return UdErrorType.class;
    }

    @Override
    public ErrorDetail resolveDetail() {
        return toUdError();
    }
}
