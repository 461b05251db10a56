/*
 * Error listener that rethrows each client error as a UdException, keeping the original throwable
 * as its cause.
 */
package teltabex.applib.api;

final class UdErrorThrower implements ClientErrorListener
{
    @Override
    public void onError(ServiceClient client, Throwable e) {
        throw new UdException(client).withCause(e);
    }
}
