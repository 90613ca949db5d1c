package de.ixlavan.sophia.model;

/**
 * A media file of the content package, such as an audio or video track.
 */
public class SACOAsset extends SACOEntity {
	public SACOAsset(SACOMapper mapper, Integer id) {
		super(mapper, id);
	}

	/** The path of the file inside the content package. */
	public String getFile() {
		return getAttributes().getAsString("file");
	}
}
