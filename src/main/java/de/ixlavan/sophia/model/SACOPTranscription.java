/*
 * A presentable whose content is a text, read in the document's active language.
 */
package de.ixlavan.sophia.model;

public class SACOPTranscription extends SACOPresentable {
	public SACOPTranscription(SACOMapper mapper, Integer id) {
		super(mapper, id);
	}

	public String getTranscriptionText() {
		return getText("text");
	}
}
