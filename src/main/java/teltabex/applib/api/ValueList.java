package teltabex.applib.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Config value for a name given more than once. The first value stays in the base ConfigValue, and
 * addValue appends each later value to a separate list.
 */
class ValueList extends ConfigValue {

    private final List values;

    ValueList(String name, String value) {

        super(name, value);

        this.values = new ArrayList();
    }

    public void addValue(String value) {

        this.values.add(value);
    }

}
