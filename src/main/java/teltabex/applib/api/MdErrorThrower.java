package teltabex.applib.api;

/**
 * Rethrows as a non-admin MdException.
 */
final class MdErrorThrower implements ClientErrorListener
{
    @Override
    public void onError(ServiceClient msg, Throwable e) {
        throw new MdException(msg, false).withCause(e);
    }
}
