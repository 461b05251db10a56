package teltabex.applib.api;

/**
 * Records the thread that borrowed an object and its stack trace
 * at the time of borrowing.
 */
public class BorrowTrace {

	/**
	 * Captured when the trace is constructed, which happens on the borrowing thread inside
	 * doBorrow.
	 */
	final Thread thread = Thread.currentThread();

	private final StackTraceElement[] stackTrace;

	{
		StackTraceElement[] trace;
		try {
			trace = thread.getStackTrace();
		} catch(SecurityException e) {
			// Falls back to an empty trace if the security manager refuses access to the stack.
			trace = new StackTraceElement[0];
		}
		stackTrace = trace;
	}
}
