/*
 * Holds an int with type id 1 and type code 3. It returns the value unchanged for the int, count,
 * long and precise double conversions. Boolean conversion is delegated to intToBoolean, and
 * toString gives the decimal form.
 */
package teltabex.applib.api;

public class IntValue extends ValueConversions {

    final int value;

    public IntValue(int value) {

        this.value = value;
    }

    @Override
    final int typeId() {

        return 1;
    }

    @Override
    final byte typeCode() {

        return 3;
    }

    @Override
    public Object getRawValue() {

        return value;
    }

    @Override
    public int intValue() {

        return value;
    }

    @Override
    public int asInt() {

        return value;
    }

    @Override
    public int asCount() {

        return value;
    }

    @Override
    public boolean asBoolean() {

        return intToBoolean(this, value);
    }

    @Override
    public long asLong() {

        return value;
    }

    @Override
    public double asPreciseDouble() {

        return value;
    }

    @Override
    public String toString() {

        return Integer.toString(value);
    }

}
