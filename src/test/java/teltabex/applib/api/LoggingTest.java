/*
 * Checks the logging facade. A static block redirects stderr into a buffer and sets teltabex.debug
 * before any logger is made. Each test resets the buffer and inspects what was written. The level
 * test is ordered last because it reconfigures the level for the rest of the class.
 */
package teltabex.applib.api;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Runs in a JVM of its own (see the pom), so the loggers are first made here, on this stderr. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoggingTest {

    static final ByteArrayOutputStream ERR = new ByteArrayOutputStream();

    static {
        System.setErr(new PrintStream(ERR, true));
        System.setProperty("teltabex.debug", "true");
    }

    @Test
    void apiLoggerWritesOneFormattedLine() {
        ERR.reset();
        ApiLogger log = ApiLogFactory.getLogger("x");
        log.logInfo("hi");
        String out = ERR.toString();
        // The expected line is a timestamp to milliseconds, a padded level, the thread id, the
        // message, tabs, and then the calling class and method.
        assertTrue(out.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} INFO    \\[tid:\\d+\\] hi\t+"
                + "teltabex\\.applib\\.api\\.LoggingTest#apiLoggerWritesOneFormattedLine\\R"), out);
        assertTrue(log.isDebugEnabled());
        assertFalse(log.isTraceEnabled());
    }

    @Test
    void loggerFactoryWritesThroughTheConsoleHandler() {
        ERR.reset();
        LoggerFactory.loggerFor("teltabex.demo").warn("hi");
        String out = ERR.toString();
        assertTrue(out.contains(" WARNING ") && out.contains("] hi\t"), out);
        // A single warn call must produce exactly one line.
        assertEquals(1, out.lines().count());
        System.gc();
        LoggerFactory.loggerFor("teltabex.demo").warn("again");
        assertTrue(ERR.toString().contains("] again\t"), "the configured logger outlives a collection");
    }

    @Test
    @Order(Integer.MAX_VALUE) // reconfigures the level for the rest of the class
    void levelPropertyIsParsed() {
        System.clearProperty("teltabex.debug");
        System.setProperty("com.teltabex.commons.logging.level", "error");
        // configure rereads the properties. With the level set to error, info is off, but errors
        // still print.
        LoggerImpl.configure();
        ApiLogger log = ApiLogFactory.getLogger("");
        assertFalse(log.isInfoEnabled());
        ERR.reset();
        log.logError("bad", null);
        assertTrue(ERR.toString().contains(" ERROR "));
    }
}
