/*
 * Error listener that turns every client error into an AdmException, keeping the original
 * throwable as its cause.
 */
package teltabex.applib.api;

final class AdmErrorThrower implements ClientErrorListener
{
    @Override
    public void onError(ServiceClient client, Throwable e) {
        throw new AdmException(client).withCause(e);
    }
}
