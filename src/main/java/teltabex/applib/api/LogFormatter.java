/*
 * Formats each log record as one line: timestamp, padded level, a bracketed list with the thread
 * id, request id and escaped key/value pairs, then the message (optionally redacted), and in debug
 * mode the source class and method. Attributes and request context arrive as a single LogParams
 * parameter, which is hidden from message formatting and restored afterwards. A stack trace, when
 * present, follows the line.
 */
package teltabex.applib.api;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public final class LogFormatter extends Formatter {

  /**
   * Gives millisecond timestamps with source location enabled.
   */
  public static LogFormatter createDefault() {
    return LogFormatter.create("yyyy-MM-dd HH:mm:ss.SSS", true);
  }

  public static LogFormatter create(String timeFormat, boolean debugEnabled) {
    return new LogFormatter(new SimpleDateFormat(timeFormat), debugEnabled);
  }

  private final String lineSeparator = System.getProperty("line.separator");
  private final DateFormat dateFormat;
  boolean debugEnabled;

  private LogFormatter(DateFormat dateFormat, boolean debugEnabled) {
    this.dateFormat = dateFormat;
    this.debugEnabled = debugEnabled;
  }

  /**
   * This Date is reused across calls, as is the SimpleDateFormat, which is why format is
   * synchronized.
   */
  private final Date date = new Date();

  @Override
  public synchronized String format(LogRecord record) {
    StringBuilder buffer = new StringBuilder(80);

    date.setTime(record.getMillis());
    buffer.append(dateFormat.format(date));

    if (record.getLevel() != LogLevels.OFF) {
      String levelName = record.getLevel().getName();
      buffer.append(' ').append(levelName);
      // Pads level names to seven characters, so INFO gets three spaces; names of seven or more
      // characters get none.
      appendPadding(buffer, 7 - levelName.length(), ' ');
    }

    Object[] messageArgs = record.getParameters();
    Map attrs = Collections.emptyMap();
    RequestContext logContext;
    // A sole LogParams argument carries context and attributes rather than message arguments; any
    // other parameters get a fresh empty RequestContext.
    if (messageArgs != null && messageArgs.length == 1 && messageArgs[0] instanceof LogParams) {
      logContext = ((LogParams) messageArgs[0]).context;
      attrs = ((LogParams) messageArgs[0]).params;
      // Cleared so formatMessage returns the pattern without substituting the LogParams object;
      // the finally block puts the original array back so other handlers see the record unchanged.
      record.setParameters(null);
    } else {
      logContext = new RequestContext();
    }

    String message;
    try {
      message = super.formatMessage(record);
    } finally {
      record.setParameters(messageArgs);
    }

    // Produces text such as [tid:12,Q:r1,user:jo]; the Q part appears only when a request id is
    // set.
    buffer.append(' ').append('[');
    buffer.append("tid:").append(record.getThreadID());
    if (logContext.getRequestId() != null) {
      buffer.append(',').append("Q:").append(logContext.getRequestId());
    }
    for (Map.Entry entry: (Set<Map.Entry>) attrs.entrySet()) {
      buffer.append(',');
      // Keys also escape ':' so that the first unescaped colon separates key from value.
      appendEscaped(buffer, String.valueOf(entry.getKey()), true);
      buffer.append(':');
      appendEscaped(buffer, String.valueOf(entry.getValue()), false);
    }
    buffer.append(']');
    buffer.append(' ');

    // A redacter that returns true has already written its masked copy; with no redacter, or when
    // it returns false, the raw message is appended.
    if (logContext.getContext() == null || !logContext.getContext().redactText(buffer, message)) {
      buffer.append(message);
    }

    if (debugEnabled) {
      // Aligns the source location toward column 127 using 8-wide tabs, with at least one tab. A
      // 47-character line gets (127-47)>>3 = 10 tabs; a line of 120 or more characters gets 1.
      appendPadding(buffer, Math.max((127 - buffer.length()) >> 3, 1), '\t');
      buffer.append(record.getSourceClassName()).append('#');
      buffer.append(record.getSourceMethodName());
    }

    buffer.append(lineSeparator);

    Throwable thrown = record.getThrown();
    if (thrown != null) {
      // The trace is printed straight into the same buffer, after the line separator.
      thrown.printStackTrace(new PrintWriter(new StringBuilderWriter(buffer)));
    }

    return buffer.toString();
  }

  /**
   * Backslash-escapes comma, backslash and closing bracket everywhere, colon only in keys, and
   * turns CR and LF into \r and \n so each entry stays on one line.
   */
  private static void appendEscaped(StringBuilder buffer, String s, boolean key) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case ',': case '\\': case ']':
          buffer.append('\\').append(c);
          break;
        case ':':
          if (key) {
            buffer.append('\\').append(c);
          } else {
            buffer.append(c);
          }
          break;
        case '\r':
          buffer.append('\\').append('r');
          break;
        case '\n':
          buffer.append('\\').append('n');
          break;
        default:
          buffer.append(c);
      }
    }
  }

  /**
   * Zero or negative counts append nothing.
   */
  private void appendPadding(StringBuilder buffer, int numSpaces, char c) {
    buffer.ensureCapacity(buffer.length() + numSpaces);
    for (int i = numSpaces; i > 0; i--) {
      buffer.append(c);
    }
  }

}
