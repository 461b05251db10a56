package teltabex.applib.api;

/**
 * A configuration node that holds a value; ConfigEntry gives its typed reads.
 */
public interface ValueView extends NodeView {
}
