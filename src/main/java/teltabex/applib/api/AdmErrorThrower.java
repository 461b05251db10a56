package teltabex.applib.api;

/**
 * Rethrows any client error as AdmException, keeping the original as cause.
 */
final class AdmErrorThrower implements ClientErrorListener
{
    @Override
    public void onError(ServiceClient msg, Throwable e) {
        throw new AdmException(msg).withCause(e);
    }
}
