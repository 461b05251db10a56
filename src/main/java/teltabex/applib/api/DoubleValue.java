/*
 * Holds a double and exposes it through the ValueConversions accessors, with type code 5. Int and
 * long conversions go through the shared doubleToInt and doubleToLong helpers, which receive this
 * instance along with the value.
 */
package teltabex.applib.api;

public class DoubleValue extends ValueConversions {

    final double value;

    public DoubleValue(double value) {
        this.value = value;
    }

    @Override
    final byte typeCode() {

        return 5;
    }

    @Override
    public Object getRawValue() {

        return value;
    }

    @Override
    public double asDouble() {

        return value;
    }

    @Override
    public double asPreciseDouble() {

        return value;
    }

    @Override
    public String toString() {

        return Double.toString(value);
    }

    @Override
    public int asInt() {

        return doubleToInt(this, value);
    }

    @Override
    public long asLong() {

        return doubleToLong(this, value);
    }

}
