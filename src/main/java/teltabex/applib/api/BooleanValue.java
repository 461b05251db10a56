package teltabex.applib.api;

/**
 * Boolean value node; the two shared instances TRUE and FALSE are the only ones.
 */
public final class BooleanValue extends AbstractValue {

    public static final BooleanValue TRUE = new BooleanValue(true);
    public static final BooleanValue FALSE = new BooleanValue(false);

    private final boolean value;

    private BooleanValue(boolean value) {
        this.value = value;
    }

    public static BooleanValue of(boolean b) {
        return b ? TRUE : FALSE;
    }

    /**
     * Reads "true"/"false" in any case, and "1"/"0"; any other text gives null.
     */
    public static BooleanValue parse(String s) {
        if ("true".equalsIgnoreCase(s) || "1".equals(s)) {
            return TRUE;
        } else if ("false".equalsIgnoreCase(s) || "0".equals(s)) {
            return FALSE;
        }
        return null;
    }

    public static boolean isTrue(String s) {
        return parse(s) == TRUE;
    }

    @Override
    byte typeCode() {
        return 1;
    }

    @Override
    public Object getRawValue() {
        return value;
    }

    @Override
    public boolean getBoolean() {
        return value;
    }

    @Override
    public int intValue() {
        return value ? 1 : 0;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
