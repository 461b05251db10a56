package teltabex.applib.api;

/**
 * Makes the loggers of a category; the factory set last is the default one.
 */
public abstract class LogFactory
{
    private static LogFactory defaultFactory;

    public static void setDefault(LogFactory factory) {
        defaultFactory = factory;
        factory.initialize();
    }

    public abstract void initialize();

    public abstract LogSource createLogger(String category);
}
