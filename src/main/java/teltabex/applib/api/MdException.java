/*
 * Network exception tagged MD. resolveMdCode picks its category code from the client's error code
 * and an admin flag, and its detail comes from MdErrorType.
 */
package teltabex.applib.api;

public class MdException extends NetworkException
{
    public static final ClientErrorListener handler = new MdErrorThrower();

    public MdException(ServiceClient client, boolean admin) {
        super(client.getCode(), client.getMessage(), resolveMdCode(client, admin),
              "MD");
    }

    /**
     * Code 0 throws AssertionError. 257, 260 and 262 give 4001, and 258 gives 2001 for admin
     * callers, else 4001. Other codes use the network mapping, so -3 gives 1 and 500 gives -1.
     */
    public static short resolveMdCode(ServiceClient client, boolean admin) {
        switch (client.getCode()) {
        case 0: throw new AssertionError();
        case 257:
        case 260:
        case 262:
            return 4001;
        case 258:
            if (admin) return 2001;
            return 4001;
        default:
            return mapCode(client.getCode());
        }
    }

    public MdErrorType toMdError() {
        return MdErrorType.fromCode(getErrorCode());
    }

    @Override
    protected Class getDetailClass() {
        return MdErrorType.class;
    }

    @Override
    public ErrorDetail resolveDetail() {
        return toMdError();
    }
}
