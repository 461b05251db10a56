/*
 * Builds Condition objects from a field and a value, with the operation code defaulting to 0 when
 * none is given.
 */
package teltabex.applib.api;

/**
 * Factory methods for SQL conditions.
 */
public final class Conditions

{

    public static Condition createCondition(String field, Object value) {
        return createCondition(0, field, value);
    }

    public static Condition createCondition(String field, int value) {
        return createCondition(0, field, new Integer(value));
    }

    public static Condition createCondition(int operation, String field, Object value) {
        // The code is narrowed to a byte, so an operation of 300 becomes 44.
        return new Condition((byte) operation, field, value);
    }


    private static final String[] OPERATORS = { "=", "<", ">", "<=", ">=", "<>", " LIKE ",
        " IN ", " BETWEEN ", " RLIKE " };

}
