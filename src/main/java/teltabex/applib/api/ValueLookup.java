/*
 * Resolves a name to an ExtendedValue; codecs keep one in CodecBase's lookup field.
 */
package teltabex.applib.api;

public interface ValueLookup {
	ExtendedValue lookup(String name);
}
