package teltabex.applib.api;

/**
 * A name and its text value in a configuration directory; the value is null when the entry only
 * stands for a missing one.
 */
class ConfigValue {

    final String name;

    String value;

    ConfigValue(String name, String value) {

        this.name = name;
        this.value = value;
    }

    public String getName() {

        return this.name;
    }

    public String getValue() {

        return this.value;
    }

    public void setValue(String value) {

        this.value = value;
    }

    @Override
    public String toString() {

        return this.name + '=' + this.value;
    }
}
