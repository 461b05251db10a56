package teltabex.applib.api;

/**
 * A named node of a configuration tree.
 */
public interface NodeView {

    String getName();
}
