/*
 * Network exception tagged with the ADM prefix whose detail text comes from looking up the
 * client's raw error code in AdmErrorType.
 */
package teltabex.applib.api;

public class AdmException extends NetworkException
{
    /**
     * Shared listener that throws this exception type whenever a client reports an error.
     */
    public static final ClientErrorListener handler = new AdmErrorThrower();

    public AdmException(ServiceClient client) {
        super(client, "ADM");
    }

    public AdmErrorType toAdmError() {
        return AdmErrorType.fromCode(getErrorCode());
    }

    @Override
    protected Class getDetailClass() {
        return AdmErrorType.class;
    }

    @Override
    public ErrorDetail resolveDetail() {
        return toAdmError();
    }
}
