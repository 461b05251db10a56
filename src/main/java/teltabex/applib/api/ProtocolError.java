package teltabex.applib.api;

/**
 * Failure of a client call on any service, thrown by ThrowingErrorHandler.
 */
public class ProtocolError extends NetworkException
{
    public ProtocolError(ServiceClient msg) {
        super(msg, "NET");
    }
}
