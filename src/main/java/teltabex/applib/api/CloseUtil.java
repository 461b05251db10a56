package teltabex.applib.api;

import java.io.Closeable;
import java.io.IOException;

final class CloseUtil {

	private CloseUtil() {
	}

	/**
	 * Closes and ignores a failure; null is allowed.
	 */
	static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
}
