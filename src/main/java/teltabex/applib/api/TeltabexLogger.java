/*
 * A Logger registered in its own AppLogManager instead of the global LogManager. Static blocks run
 * in textual order, so the manager is set before the second block calls obtain. That block
 * configures the "teltabex" logger: ALL when teltabex.debug is true, otherwise the level named by
 * teltabex.util.log.level, falling back to INFO, with one console handler and no parent handlers.
 */
package teltabex.applib.api;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

//*************************************************************
/**
 * 类Logger的子类，用来写日志.
 */
//*************************************************************
public final class TeltabexLogger extends Logger implements TeltabexLog{
	private TeltabexLogger(String name, String bundleName) {
		super(name, bundleName);
	}

	private static LogManager manager;

	// The log manager holds loggers weakly; this keeps the configured "teltabex" logger alive.
	private static TeltabexLogger root;

    public static final synchronized TeltabexLogger obtain(final String name){
		 Logger log = manager.getLogger(name);
		 if(log == null){
			 // addLogger refuses a name that is already registered, so fetching again returns
			 // whichever logger the manager holds.
			 manager.addLogger(new TeltabexLogger(name, null));
			 log = manager.getLogger(name);
		 }
		 return (TeltabexLogger)log;
	}
	
	public void warn(Object msg) {
		logWithCaller(Level.WARNING, String.valueOf(msg), null);
	}

	public static LogManager setManager(LogManager manager) {
		TeltabexLogger.manager = manager;
		return manager;
	}

	static {
	       AccessController.doPrivileged(new PrivilegedAction() {
		       public Object run() {
		    	   setManager(new AppLogManager());
		    	   return null;
		       	}
	       });
	}
    
	/**
	 * The level check comes first so no stack trace is captured for suppressed records.
	 */
	private void logWithCaller(Level l, String msg, Throwable e) {
		if (!super.isLoggable(l)) {
			return;
		}

		// frame 2 is the caller of the public logging method
		StackTraceElement frames[] = new Throwable().getStackTrace();
		String cname = "unknown";
		String method = "unknown";
		if(frames!=null)
		if (frames.length > 2) {
			StackTraceElement th = frames[2];
			cname = th.getClassName();
			method = th.getMethodName();
		}
		if (e == null) {
			super.logp(l, cname, method, msg);
		} else {
			super.logp(l, cname, method, msg, e);
		}
	}
	static {
		// Touching LevelFactory runs its static block, so names such as DEBUG are known to
		// Level.parse before the property is read.
		LevelFactory.fatalLevel.getName();
		TeltabexLogger tlog = root = TeltabexLogger.obtain("teltabex");
		
		Level l;
		if(Boolean.getBoolean("teltabex.debug"))
		{
			tlog.setLevel(Level.ALL);
		}
		else{
			try {
	            // An unset property passes null, and Level.parse throws for it; that lands in the
	            // fallback to INFO, while a SecurityException is rethrown.
	            l = Level.parse(System.getProperty("teltabex.util.log.level"));
	        }
	        catch (SecurityException e) {
	            throw e;
	        } catch (Exception e) {
	            l = Level.INFO;
	        }
			tlog.setLevel(l);
		}
		
		tlog.setUseParentHandlers(false);
		tlog.addHandler(ConsoleLogHandler.create());
	}
}
