/*
 * Reads one configuration value and converts it to strings, lists, ints, sizes or parsed values.
 * Each getter reads the raw string from the wrapped ConfigValue. The plain forms require a value
 * and throw a missing-item error without one, while the Or forms fall back to a default. Parse and
 * range failures are rethrown as item errors carrying the entry's full path, and every number goes
 * through the strict NumberParser.
 */
package teltabex.applib.api;

import java.text.ParseException;

public abstract class ConfigEntry extends ConfigNode implements ValueView {

    final ConfigValue value;

    ConfigEntry(ConfigValue value) {

        this.value = value;
    }

    @Override
    public final String getName() {

        return this.value.getName();
    }

    public String getString() {

        return requireString();
    }

    public String getStringOr(String defaultValue) {

        String value = rawValue();

        return value != null ? value : defaultValue;
    }

    public String[] getStringList() {

        String value = rawValue();

        return value != null ? StringSplitter.splitList(value) : new String[0];
    }

    public String[] getStringListOr(String... defaultValue) {

        String value = rawValue();

        return value != null ? StringSplitter.splitList(value) : defaultValue;
    }

    /**
     * The range is minValue to 32767, so the cast cannot wrap; a larger value fails the range
     * check instead.
     */
    public final short getShort(int minValue) {

        return (short) getIntInRange(minValue, Short.MAX_VALUE);
    }

    public int getInt() {

        String value = requireString();

        try {

            return parser().parseInt(value);
        } catch (ParseException ex) {

            throw error(ex);
        }
    }

    public int getIntOr(int defaultValue) {

        String value = rawValue();

        if (value != null) {

            try {

                return parser().parseInt(value);
            } catch (ParseException ex) {

                throw error(ex);
            }
        }

        return defaultValue;
    }

    public int getIntInRange(int minValue, int maxValue) {

        int value = getInt();

        validateLong(value, minValue, maxValue);

        return value;
    }

    /**
     * A value equal to the default skips the range check, whether the entry was missing or the
     * default was written out explicitly.
     */
    public int getIntInRangeOr(int minValue, int maxValue, int defaultValue) {

        int value = getIntOr(defaultValue);

        if (value != defaultValue) {

            validateLong(value, minValue, maxValue);
        }

        return value;
    }

    /**
     * excludeValue also passes unchecked. With range 1 to 100 and excludeValue -1, the text "-1"
     * is accepted.
     */
    public int getIntInRangeExcept(int minValue, int maxValue, int defaultValue, int excludeValue) {

        int value = getIntOr(defaultValue);

        if (value != defaultValue && value != excludeValue) {

            validateLong(value, minValue, maxValue);
        }

        return value;
    }

    /**
     * Reads a size such as 4k or 1m2k through parseSize. A negative default may also be written
     * out literally: with default -1, the text "-1" fails parseSize but matches the default and is
     * returned.
     */
    public long getLong(long defaultValue) {

        String value = rawValue();

        if (value == null) {

            return defaultValue;
        }

        try {

            return parser().parseSize(value);
        } catch (ParseException ex) {

            if (defaultValue < 0L) {

                String valueStr = Long.toString(defaultValue);

                if (valueStr.equals(value)) {

                    return defaultValue;
                }
            }

            throw error(ex);
        }
    }

    /**
     * A missing value gives the shared null value instead of throwing, and any parse failure
     * becomes an item error.
     */
    public AbstractNode getValue() {

        String value = rawValue();

        if (value == null) {

            return NullValue.getNull();
        }

        try {

            ValueReader reader = new ValueReader();

            return reader.parse(value);
        } catch (Exception ex) {

            throw error(ex);
        }
    }

    public boolean hasValue() {

        return this.value.getValue() != null;
    }

    final NumberParser parser() {

        return NumberParser.STRICT;
    }

    public ConfigItemException error(Object cause) {

        throw ConfigItemException.itemError(getFullPath(), cause);
    }

    private String requireString() {

        String value = rawValue();

        if (value == null) {

            throw missingError();
        }

        return value;
    }

    private String rawValue() {

        return this.value.getValue();
    }

    private long validateLong(long value, long minValue, long maxValue) {

        try {

            parser().checkRange(value, minValue, maxValue);

            return value;
        } catch (ParseException ex) {

            throw error(ex);
        }
    }

    private ConfigItemException missingError() {

        throw ConfigItemException.missingItem(getFullPath());
    }

}
