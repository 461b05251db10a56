/*
 * A handler that writes formatted log records to System.err using LogFormatter.createDefault(),
 * and flushes after each record so output appears at once.
 */
package teltabex.applib.api;

import java.io.OutputStream;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

//*************************************************************
/**
 * 日志处理类，负责将相应的日志记录写入控制台，并做相应格式化.
 */
//*************************************************************

public final class ConsoleLogHandler extends StreamHandler {
	private ConsoleLogHandler(OutputStream out, Formatter f) {
		super(out, f);
		// With no filter and level ALL, this handler passes every record, so only the logger's
		// level decides what gets printed.
		super.setFilter(null);
		super.setLevel(Level.ALL);
	}

	public static final Handler create() {
		return new ConsoleLogHandler(System.err, LogFormatter.createDefault());
	}

	public synchronized void publish(LogRecord record) {
		super.publish(record);
		super.flush();
	}

	/**
	 * close only flushes, so System.err stays open for the rest of the process.
	 */
	public void close() {
		flush();
	}

}
