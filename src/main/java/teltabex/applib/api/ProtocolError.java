package teltabex.applib.api;

/**
 * Failure of a client call on any service, thrown by ThrowingErrorHandler.
 */
public class ProtocolError extends NetworkException
{
    public static final ClientErrorListener handler = new ThrowingErrorHandler();

    public ProtocolError(ServiceClient client) {
        super(client, "NET");
    }
}
