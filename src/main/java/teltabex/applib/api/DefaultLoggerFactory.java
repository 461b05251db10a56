package teltabex.applib.api;

/**
 * Hands out the TeltabexLogger of the class name, below the "teltabex" logger.
 */
class DefaultLoggerFactory extends LoggerFactory {
	public TeltabexLog getLogger(String className) {
		return TeltabexLogger.obtain(className);
	}
}
