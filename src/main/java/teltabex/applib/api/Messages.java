package teltabex.applib.api;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class provides error handling
 * and localization support via MessageFormat and ResourceBundle
 * facilities.
 */
public class Messages
{
	//static initializer
	static
	{
		// The bundle for the default locale is loaded when the class is loaded. Calling loadBundle
		// again replaces it and drops the cache.
		loadBundle(Locale.getDefault());
	}

	/**
	 * Get and format message string.
	 *
	 * @param msgKey
	 * @param param text which is substituted in for {0}
	 */
	public static String getMessage(String msgKey, Object param)
	{
		return getMessage(msgKey, new Object[]{param});
	} // getMessage(String,Object):  String

	/**
	 * Get and format message string.
	 *
	 * @param msgKey
	 * @param params text which is substituted in for {0}, {1}, etc.
	 */
	public static String getMessage(String msgKey, Object[] params)
	{
		try
		{
			MessageFormat format = (MessageFormat) formatCache.get(msgKey);
			if(format == null)
			{
				String patn;
				try
				{
					patn = bundle.getString(msgKey);
				}
				catch (MissingResourceException e)
				{
					// A missing key returns the key itself. This result is not cached, so the
					// bundle is looked up again each time.
					return msgKey;
				}

				format = new MessageFormat(patn);
				formatCache.put(msgKey, format);
			}

			return format.format(params);
		}
		catch (Exception e)
		{
			// Any formatting failure is turned into a fixed message instead of an exception.
			return "An internal error occured while processing message " + msgKey;
		}
	} // getMessage(String, Object[]):  String

	public static void loadBundle(Locale locale)
	{
		if(locale == null)
			bundle = ResourceBundle.getBundle("openxml.util.resources.messages");
		else
			bundle = ResourceBundle.getBundle("openxml.util.resources.messages", locale);
		formatCache = new Hashtable();
	}

	private static ResourceBundle bundle;
	private static Hashtable formatCache;
}
