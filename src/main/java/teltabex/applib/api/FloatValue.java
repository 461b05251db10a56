/*
 * A double value built from a float, whose raw value is narrowed back to a Float.
 */
package teltabex.applib.api;

class FloatValue extends DoubleValue {

    FloatValue(float value) {

        super(value);
    }

    @Override
    public Object getRawValue() {

        return (float) value;
    }

}
