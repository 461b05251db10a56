/*
 * Per-thread holder for a request id and a SensitiveFilter. current() creates it on first access
 * and keeps it in a ThreadLocal, so each thread sees only its own context and id.
 */
package teltabex.applib.api;

public class RequestContext
{
    private static ThreadLocal threadLocal = new ThreadLocal();

    /**
     * Creates and stores a context when the thread has none, so it never returns null.
     */
    public static RequestContext current() {
        RequestContext ctx = (RequestContext)threadLocal.get();
        if (ctx == null) {
            ctx = new RequestContext();
            threadLocal.set(ctx);
        }
        return ctx;
    }

    private String requestId;
    private SensitiveFilter context;

    public String getRequestId() { return requestId; }

    public void setRequestId(String requestId) { this.requestId = requestId; }

    public SensitiveFilter getContext() { return this.context; }
}
