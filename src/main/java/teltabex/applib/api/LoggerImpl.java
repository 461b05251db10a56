/*
 * java.util.logging Logger that also implements ApiLogger, kept in a private LogManager obtained
 * from LogManagerAction. Loading the class runs configure, which sets up the root logger with a
 * stream handler, a formatter and a level read from system properties. getLogger finds or
 * registers named loggers in that manager. Every log method goes through logWith, which builds a
 * LogRecord naming the caller's class and method and attaches a LogParams carrying the thread's
 * request context.
 */
package teltabex.applib.api;

import java.security.AccessController;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class LoggerImpl extends Logger implements ApiLogger
{
    private static LogManager manager;
    /**
     * When this system property is true, no stack trace is captured per record and the source
     * class and method are logged as unknown.
     */
    private static boolean dontCollectStack = Boolean
        .getBoolean("cn.bralefen.logging.DONT_COLLECT_STACK_FRAME");
    /**
     * Loggers requested with cacheable true, kept by name.
     */
    private static Map loggers = new HashMap();

    static {
        configure();
    }

    public static void configure() {
        // Each call makes a fresh manager, so later getLogger calls look names up only in the new
        // one.
        manager = (LogManager)AccessController
            .doPrivileged(new LogManagerAction());
        dontCollectStack = Boolean
            .getBoolean("cn.bralefen.logging.DONT_COLLECT_STACK_FRAME");

        // Root logger with the empty name, registered in the fresh manager before its handler and
        // level are set.
        Logger logger = getLogger("", true);

        Level level;
        // teltabex.trace wins over teltabex.debug, which wins over the level property; a bad level
        // string keeps INFO.
        if (Boolean.getBoolean("teltabex.trace"))
            level = LogLevels.TRACE;
        else if (Boolean.getBoolean("teltabex.debug"))
            level = LogLevels.DEBUG;
        else {
            String levelName = System.getProperty("com.teltabex.commons.logging.level");
            level = Level.INFO;
            if (levelName != null) {
                try {
                    level = LogLevels.parseLevel(levelName);
                }
                catch (IllegalArgumentException ignored) {
                }
            }
        }

        Handler handler = StreamLogHandler.createDefault();
        handler.setFormatter(LogFormatter.createDefault());
        // The handler accepts every level, so only the logger's level decides what is written.
        // Turning off parent handlers sends records to this handler alone.
        handler.setLevel(Level.ALL);
        logger.setLevel(level);
        logger.setUseParentHandlers(false);
        logger.addHandler(handler);
    }

    private LoggerImpl(String name, String bundle) {
        super(name, bundle);
    }

    /**
     * Synchronized find-or-create. After registering, it re-reads from the manager because
     * addLogger returns false and keeps the existing instance when the name is already taken; only
     * a newly created logger is cached.
     */
    public static synchronized LoggerImpl getLogger(String name, boolean cacheable) {
        LoggerImpl logger = (LoggerImpl)manager.getLogger(name);
        if (logger == null) {
            name = name.intern();
            LoggerImpl created = new LoggerImpl(name, null);
            manager.addLogger(created);

            logger = (LoggerImpl)manager.getLogger(name);
            if (cacheable) loggers.put(name, logger);
        }
        return logger;
    }

    /**
     * Takes the source class and method from the stack frame depth+1. logWith passes 2: frame 0 is
     * createRecord, 1 is logWith, 2 is the public method, and 3 is its caller. If capture is off
     * or the stack is too shallow, both become unknown.
     */
    public static LogRecord createRecord(Level level, Object message, int depth) {
        // String.valueOf turns a null message into the text null.
        LogRecord r = new LogRecord(level, String.valueOf(message));

        StackTraceElement[] stack;
        if (dontCollectStack) stack = null;
        else stack = new Exception().getStackTrace();
        if (stack != null && stack.length > ++depth) {
            StackTraceElement ste = stack[depth];
            r.setSourceClassName(ste.getClassName());
            r.setSourceMethodName(ste.getMethodName());
        }
        else {
            r.setSourceClassName("unknown");
            r.setSourceMethodName("unknown");
        }

        return r;
    }

    private void logWith(Level level, Object message, Throwable ex, Map params) {
        // The level is checked first, so a disabled level builds no record and captures no stack
        // trace.
        if (super.isLoggable(level)) {
            LogRecord r = createRecord(level, message, 2);
            if (ex != null) r.setThrown(ex);
            // The record's single parameter is a LogParams; a null params map becomes empty there,
            // and the thread's current context is captured.
            r.setParameters(new Object[] {new LogParams(params)});
            super.log(r);
        }
    }

    @Override
    public void log(Level level, String message) {
        logWith(level, message, null, null);
    }

    @Override
    public void trace(Object message) {
        logWith(LogLevels.TRACE, message, null, null);
    }

    @Override
    public void debug(Object message) {
        logWith(LogLevels.DEBUG, message, null, null);
    }

    @Override
    public void logConfig(Object message) {
        logWith(Level.CONFIG, message, null, null);
    }

    @Override
    public void config(String message) {
        logWith(Level.CONFIG, message, null, null);
    }

    @Override
    public void logInfo(Object message) {
        logWith(Level.INFO, message, null, null);
    }

    @Override
    public void info(String message) {
        logWith(Level.INFO, message, null, null);
    }

    @Override
    public void logWarn(Object message) {
        logWith(Level.WARNING, message, null, null);
    }

    @Override
    public void warning(String message) {
        logWith(Level.WARNING, message, null, null);
    }

    @Override
    public void debug(Object message, Throwable ex) {
        logWith(LogLevels.DEBUG, message, ex, null);
    }

    @Override
    public void logWarn(Object message, Throwable ex) {
        logWith(Level.WARNING, message, ex, null);
    }

    @Override
    public void logError(Object message, Throwable ex) {
        logWith(LogLevels.ERROR, message, ex, null);
    }

    @Override
    public boolean isTraceEnabled() {
        return isLoggable(LogLevels.TRACE);
    }

    @Override
    public boolean isDebugEnabled() {
        return isLoggable(LogLevels.DEBUG);
    }

    @Override
    public boolean isConfigEnabled() {
        return isLoggable(Level.CONFIG);
    }

    @Override
    public boolean isInfoEnabled() {
        return isLoggable(Level.INFO);
    }
}
