/*
 * Log factory that registers itself as the default when the class loads and hands out non-cached
 * LoggerImpl instances for each requested category.
 */
package teltabex.applib.api;

public class ApiLogFactory extends LogFactory
{
    static {
        setDefault(new ApiLogFactory());
    }

    public static ApiLogger getLogger(String category) {
        // cacheable is false, so LoggerImpl does not keep these loggers in its own map.
        return LoggerImpl.getLogger(category, false);
    }

    public ApiLogger getCategoryLogger(String category) {
        return getLogger(category);
    }

    @Override
    public void initialize() {
    }

    @Override
    public LogSource createLogger(String category) {
        return getCategoryLogger(category);
    }
}
