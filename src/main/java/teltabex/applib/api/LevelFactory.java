/*
 * Defines the custom levels DEBUG (450), ALARM (950) and FATAL (1050) once, in a static block.
 * createLevel reuses a plain Level that is already known by that name and value, and otherwise
 * creates a new one through an anonymous subclass.
 */
package teltabex.applib.api;

import java.util.logging.Level;

public final class LevelFactory {

    public static final Level alarmLevel;

	public static final Level fatalLevel;
	
	public static final Level debugLevel;

	private static Level createLevel(String name, int level) {
	    Level levelObj = null;
	    try {
	    	levelObj = Level.parse(name);
	    } catch (IllegalArgumentException e) {}
	    // A parsed level is reused only if it has the same number and is exactly of class Level; a
	    // subclass or a different value leads to a new level.
	    if (levelObj != null && levelObj.intValue() == level &&
		levelObj.getClass().equals(Level.class)) {
		return levelObj;
	    }
		

        try {
            // Java 17 does not open Level's constructor to reflection, so a subclass calls it.
            return new Level(name, level) { };
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
	}

	static {
		// These values fall between the standard levels: 450 is between FINER (400) and FINE
		// (500), 950 between WARNING (900) and SEVERE (1000), and 1050 is above SEVERE.
		debugLevel = createLevel("DEBUG", 450);	
		alarmLevel = createLevel("ALARM", 450 + 500);	
		fatalLevel = createLevel("FATAL", 450 + 500 + 100);
		}
        
        

   
}
