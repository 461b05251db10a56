/*
 * Base for leaf nodes whose text and plain value come from the subclass. describe returns
 * toString, asValue ignores the mutable flag and returns the raw value, and appendTo wraps the
 * type name and text in brackets.
 */
package teltabex.applib.api;

abstract class AbstractValue extends AbstractNode
{
    @Override
    protected void appendTo(StringBuilder ss, int level,
                            SensitiveFilter mask) {
        // Leaves ignore level and mask; a type name T with text x is written as [T:x].
        ss.append('[').append(typeName()).append(':').append(describe()).append(']');
    }

    @Override
    public final String describe() {
        return toString();
    }

    @Override
    public abstract String toString();

    @Override
    public final Object asValue(boolean mutable) {
        return getRawValue();
    }

    @Override
    public abstract Object getRawValue();
}
