/*
 * Error listener that rethrows each client error as a non-admin MdException, keeping the original
 * throwable as its cause.
 */
package teltabex.applib.api;

final class MdErrorThrower implements ClientErrorListener
{
    @Override
    public void onError(ServiceClient client, Throwable e) {
        throw new MdException(client, false).withCause(e);
    }
}
