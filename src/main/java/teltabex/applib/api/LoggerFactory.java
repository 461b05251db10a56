/*
 * Hands out loggers by class name through one shared factory, which getInstance creates lazily as
 * a DefaultLoggerFactory.
 */
package teltabex.applib.api;

public abstract class LoggerFactory {
	public abstract TeltabexLog getLogger(String className);
	
	public static LoggerFactory getInstance(){
		if (instance == null) {
			instance = new DefaultLoggerFactory();
		}
		return instance;
	}
	
	public static TeltabexLog loggerFor(String className) {
		    return getInstance().getLogger(className);
		  }
	
	private static LoggerFactory instance;
}
