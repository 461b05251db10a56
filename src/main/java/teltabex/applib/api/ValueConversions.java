/*
 * Static range-checked conversions between long, int, double, boolean and text forms. Each failure
 * throws IllegalStateException with the node's describe text.
 */
package teltabex.applib.api;

abstract class ValueConversions extends AbstractValue {

    static int toInt(AbstractNode n, long val) {
        // For example, 2147483648L is out of range and throws, while -2147483648L converts.
        if (val >= Integer.MIN_VALUE && val <= Integer.MAX_VALUE) {
            return (int) val;
        }
        throw new IllegalStateException("Convert to int overflow: " + n.describe());
    }

    static int doubleToInt(AbstractNode n, double d) {
        if (d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE) {
            // The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2. NaN fails both
            // comparisons and throws.
            return (int) d;
        }
        throw new IllegalStateException("Convert to int overflow: " + n.describe());
    }

    static long doubleToLong(AbstractNode n, double d) {
        if (d >= Long.MIN_VALUE && d <= Long.MAX_VALUE) {
            return (long) d;
        }
        throw new IllegalStateException("Convert to long overflow: " + n.describe());
    }

    static boolean intToBoolean(AbstractNode n, int val) {
        // Only 1 and 0 count as booleans; 2 or -1 throw.
        if (val == 1) {
            return true;
        } else if (val == 0) {
            return false;
        }
        throw new IllegalStateException("Not boolean type: " + n.describe());
    }

    static boolean longToBoolean(AbstractNode n, long val) {
        if (val == 1L) {
            return true;
        } else if (val == 0L) {
            return false;
        }
        throw new IllegalStateException("Not boolean type: " + n.describe());
    }

    static boolean stringToBoolean(AbstractNode n, String str) {
        // BooleanValue.parse returns null for text it does not recognise, and that is treated as a
        // failure.
        BooleanValue tf = BooleanValue.parse(str);
        if (tf != null) {
            return tf.getBoolean();
        }
        throw new IllegalStateException("Not boolean type: " + n.describe());
    }

}
