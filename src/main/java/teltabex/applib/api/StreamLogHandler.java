/*
 * Stream handler that flushes after every record. Through create it writes to standard error or
 * standard output, with a label shown by toString.
 */
package teltabex.applib.api;

import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

public class StreamLogHandler extends StreamHandler {
  public static StreamLogHandler createDefault() {
    return create(true);
  }

  public static StreamLogHandler create(boolean stderr) {
    // Uses the no-close subclass, so closing the handler never closes System.err or System.out.
    StreamLogHandler handler = new NoCloseStreamHandler(stderr ? System.err : System.out);
    handler.label = stderr ? "#stderr" : "#stdout";
    return handler;
  }

  private String label = "#unknown";

  protected StreamLogHandler(OutputStream out) {
    super.setOutputStream(out);
    // Accepts every level, so the handler's own level never rejects a record.
    super.setLevel(Level.ALL);
  }

  @Override
  public synchronized void publish(LogRecord record) {
    super.publish(record);
    super.flush();
  }

  @Override
  public String toString() {
    return "THandler@(" + label + ')';
  }
    
}
