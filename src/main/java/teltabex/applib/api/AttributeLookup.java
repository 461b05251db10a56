/*
 * Contract for fetching the directory Attributes that belong to the given attribute names.
 */
package teltabex.applib.api;

import javax.naming.directory.Attributes;

public interface AttributeLookup {
	public Attributes lookupAttributes(String... names);
}
