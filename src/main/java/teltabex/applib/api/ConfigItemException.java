/*
 * Reports configuration errors, recording the item key and an item code: 1 for a missing item or
 * section, 2 for an invalid item and -1 for a plain message without a key. Every instance passes
 * 800 and a code formatted with the CF prefix to ApiException.
 */
package teltabex.applib.api;

public class ConfigItemException extends ApiException {

    public final String key;

    public final int itemCode;

    public static ConfigItemException itemError(String key, Object cause) {

        ConfigItemException ex = new ConfigItemException(
                "ConfigItem[" + key + "]: " + cause, key, 2);

        // Only a Throwable cause is chained; any other cause appears only in the message text.
        if (cause instanceof Throwable) {

            ex.withCause((Throwable) cause);
        }

        return ex;
    }

    public static ConfigItemException missingItem(String key) {

        return new ConfigItemException(
                "ConfigItem[" + key + "] is missing!", key, 1);
    }

    public static ConfigItemException missingSection(String key) {

        return new ConfigItemException(
                "ConfigSection[" + key + "] is missing!", key, 1);
    }

    public ConfigItemException(String message) {

        this(message, null, -1);
    }

    public ConfigItemException(String message, String key, int code) {

        super(message, (short) 800, formatCode("CF", code));

        this.key = key;
        this.itemCode = code;
    }

}
