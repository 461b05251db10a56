package teltabex.applib.api;

/**
 * What a LogFactory hands out for a category.
 */
public interface LogSource
{
    void logWarn(Object message);
}
