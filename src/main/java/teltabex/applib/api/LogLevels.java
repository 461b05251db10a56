/*
 * Supplies java.util.logging Level objects for the extra severities DEBUG, ERROR, ALARM and FATAL,
 * placed among the standard levels by their numeric values. It also pairs each LogLevel constant
 * with its Level. parseLevel resolves names case-insensitively through Level.parse, which finds
 * standard names and levels already constructed.
 */
package teltabex.applib.api;

import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Level;

public final class LogLevels
{
    public static final Level TRACE = Level.FINEST;
    /**
     * 450 sits between FINER (400) and FINE (500), so a logger at FINE drops DEBUG records and one
     * at FINER keeps them.
     */
    public static final Level DEBUG = createLevel("DEBUG", 450);
    /**
     * 950 sits between WARNING (900) and SEVERE (1000); ALARM (980) is just below SEVERE, and
     * FATAL (1050) is above it.
     */
    public static final Level ERROR = createLevel("ERROR", 950);
    public static final Level ALARM = createLevel("ALARM", 980);
    public static final Level FATAL = createLevel("FATAL", 1050);

    public static final Level OFF = Level.OFF;

    /**
     * Reuses an existing level of the same name and value, else constructs one through
     * Level's protected constructor.
     */
    private static Level createLevel(String name, int value) {
        Level level = null;
        try {
            level = Level.parse(name);
        }
        catch (IllegalArgumentException ignored) {
        }
        // A found level is reused only when its value matches and it is a plain Level rather than
        // a subclass; otherwise an anonymous subclass instance is created.
        if (level == null ||
            level.intValue() != value || !level.getClass().equals(Level.class)) {
            try {
                // Java 17 does not open Level's constructor to reflection, so a subclass calls it.
                level = new Level(name, value) { };
            }
            catch (SecurityException ex) {
                // Security failures propagate unchanged; any other failure becomes an
                // AssertionError, which aborts class initialization.
                throw ex;
            }
            catch (Exception ex) {
                throw new AssertionError(ex);
            }
        }
        return level;
    }

    /**
     * Raw EnumMap from LogLevel to Level, filled once in the static block below.
     */
    private static Map levelMap;

    static {
        levelMap = new EnumMap(LogLevel.class);
        levelMap.put(LogLevel.TRACE, TRACE);
        levelMap.put(LogLevel.DEBUG, DEBUG);
        levelMap.put(LogLevel.CONFIG, Level.CONFIG);
        levelMap.put(LogLevel.INFO, Level.INFO);
        levelMap.put(LogLevel.WARNING, Level.WARNING);
        levelMap.put(LogLevel.ERROR, ERROR);
        levelMap.put(LogLevel.ALARM, ALARM);
        levelMap.put(LogLevel.FATAL, FATAL);
    }

    public static Level parseLevel(String s) {
        // Upper-cases first, so debug finds DEBUG. An unknown name throws
        // IllegalArgumentException, and a null string throws NullPointerException.
        return Level.parse(s.toUpperCase());
    }
}
