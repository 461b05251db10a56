/*
 * Abstract base for extension nodes, with the type code fixed at 13 and the type name given as the
 * inherited name, a dot and extensionName. Subclasses encode and decode themselves against a
 * CodecBase.
 */
package teltabex.applib.api;

public abstract class ExtendedValue extends AbstractNode {

    @Override
    final byte typeCode() {
        return 13;
    }

    public abstract String extensionName();

    protected final String typeName() {
        return super.typeName() + '.' + extensionName();
    }

    protected abstract void encode(CodecBase codec);

    protected abstract void decode(CodecBase codec);

}
