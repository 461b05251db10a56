package teltabex.applib.api;

/**
 * Logger handed out by LoggerFactory.
 */
public interface TeltabexLog {
	void warn(Object msg);
}
