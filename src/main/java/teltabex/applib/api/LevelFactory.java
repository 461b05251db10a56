package teltabex.applib.api;

import java.util.logging.Level;

public final class LevelFactory {

    public static final Level alarmLevel;

	public static final Level fatalLevel;
	
	public static final Level debugLevel;

	public static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

	
	public static Class levelClass;

	private static Level createLevel(String name, int level) {
	    Level levelObj = null;
	    try {
	    	levelObj = Level.parse(name);
	    } catch (IllegalArgumentException e) {}
	    if (levelObj != null && levelObj.intValue() == level &&
		levelObj.getClass().equals(levelClass == null ? levelClass = classForName("java.util.logging.Level") : levelClass)) {
		return levelObj;
	    }
		

        try {
            // Java 17 does not open Level's constructor to reflection, so a subclass calls it.
            Object ret = new Level(name, level) { };
            levelObj = (Level)ret;
            return levelObj;
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
	}

	public static Class stringClass;
	
	static {
		debugLevel = createLevel("DEBUG", 450);	
		alarmLevel = createLevel("ALARM", 450 + 500);	
		fatalLevel = createLevel("FATAL", 450 + 500 + 100);
		}
        
        

   
}
