package de.ixlavan.sophia.model;

/**
 * An access through an HTML plugin of the content package.
 */
public class SACOAttachAccess extends SACOAccess {
	public SACOAttachAccess(SACOMapper mapper, Integer id) {
		super(mapper, id);
	}

	/** The path of the plugin's HTML file inside the content package. */
	public String getPluginFile() {
		return getAttributes().getAsString("file");
	}
}
