/*
 * Holds the config node found at "/resources/" plus the given section name.
 */
package teltabex.applib.api;

public class ResourceSection {
	private final LayeredNode resources;

	public ResourceSection(Config config, String sectionName) {
		this.resources = config.getNode("/resources/" +  sectionName);
	}
	
	
}
