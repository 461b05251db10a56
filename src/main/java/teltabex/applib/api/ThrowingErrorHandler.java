/*
 * Error listener that rethrows each client error as a ProtocolError, keeping the original
 * throwable as its cause.
 */
package teltabex.applib.api;

final class ThrowingErrorHandler implements ClientErrorListener
{
    @Override
    public void onError(ServiceClient client, Throwable e) {
        throw new ProtocolError(client).withCause(e);
    }
}
