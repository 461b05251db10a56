/*
 * Severity names from lowest to highest; LogLevels pairs each one with a java.util.logging level.
 */
package teltabex.applib.api;

public enum LogLevel
{
    TRACE, DEBUG, CONFIG, INFO, WARNING, ERROR, ALARM, FATAL;
}
