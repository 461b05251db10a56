/*
 * Default ErrorListener: onError logs through Config.LOG and lets processing continue, while
 * onWarning throws ConfigItemException.
 */
package teltabex.applib.api;

public class ReportingErrorHandler implements ErrorListener {

	@Override
	public void onError(String message, String file, int line, String body) {
		Config.LOG.logError(formatMessage(message, file, line, body), null);
	}

	@Override
	public void onWarning(String message, String file, int line, String body) {
		throw new ConfigItemException(formatMessage(message, file, line, body));
	}

	private static String formatMessage(String message, String file, int line, String body) {
		// With no file, line -1 and no body, only the message is returned; otherwise the result
		// looks like "Bad (a.cfg line:3): x=1".
		if (file == null && line == -1 && body == null) {
			return message;
		}
		return message + " (" + file + " line:" + line + "): " + body;
	}
}
