/*
 * Logging contract with level checks and message methods from trace up to error, plus a shared
 * root logger and a shared request-id generator that all implementations can use.
 */
package teltabex.applib.api;

public interface ApiLogger extends LogSource
{
    /**
     * Root logger with the empty category, created when the interface is first initialized.
     */
    static final ApiLogger logger = ApiLogFactory.getLogger("");

    static final IdGenerator idGenerator = new IdGenerator();

    boolean isTraceEnabled();
    boolean isDebugEnabled();
    boolean isConfigEnabled();
    boolean isInfoEnabled();

    void trace(Object message);

    void debug(Object message);
    void debug(Object message, Throwable ex);

    void logConfig(Object message);

    void logInfo(Object message);

    @Override
    void logWarn(Object message);
    void logWarn(Object message, Throwable ex);

    void logError(Object message, Throwable ex);
}
