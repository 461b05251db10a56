package teltabex.applib.api;

/**
 * Finds the detail of an error code through the static fromCode(int) of a detail type.
 */
final class ErrorFactory {

    private ErrorFactory() {
    }

    static Object lookup(int code, Class type) {
        try {
            return type.getMethod("fromCode", int.class).invoke(null, code);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No error detail type: " + type, e);
        }
    }
}
