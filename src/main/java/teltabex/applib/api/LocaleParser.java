/*
 * Turns strings like en_US or zh-cn into a Locale, keeping only two-letter language and country
 * codes.
 */
package teltabex.applib.api;

import java.util.Locale;

public class LocaleParser {
	public static Locale parseLocale(String locale) {
        if (locale == null || locale.length() == 0)
            return null;

        String language = "";
        String country = "";
        String variant = "";
        int index = locale.indexOf('_');
        if(index == -1)
            index = locale.indexOf('-');

        if (index == -1) {
    		language = locale;
        } else {
    		language = locale.substring(0, index);
    		index ++;
    		// The variant is split off with the separator found first; e.g. zh-cn-x gives zh, CN
    		// and X, while en_US-x gives country US-x, which is then dropped as not two letters.
    		int next = locale.indexOf(locale.charAt(index - 1), index);
    		if(next < 0) {
    			country = locale.substring(index);
    		} else {
    			country = locale.substring(index, next);
    			variant = locale.substring(next + 1);
    		}
        }

		if(language.length() == 2)
			language = language.toLowerCase();
		else
			language = "";

		if(country.length() == 2)
			country = country.toUpperCase();
		else
			country = "";

		// A variant survives only with a valid language or country.
		if(variant.length() > 0 && (language.length() == 2 || country.length() == 2))
			variant = variant.toUpperCase();
		else
			variant = "";

		return new Locale(language, country, variant);
    }
}
