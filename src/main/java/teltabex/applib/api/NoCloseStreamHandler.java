/*
 * Stream handler whose close only flushes, leaving the wrapped stream, such as System.err, open.
 */
package teltabex.applib.api;

import java.io.OutputStream;

final class NoCloseStreamHandler extends StreamLogHandler {

    NoCloseStreamHandler(OutputStream out) {
        super(out);
    }

    @Override
    public void close() {
      flush();
    }

}
