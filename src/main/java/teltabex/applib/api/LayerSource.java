/*
 * Public interface that adds no members to AttributeLookup.
 */
package teltabex.applib.api;

public interface LayerSource extends AttributeLookup {

}
