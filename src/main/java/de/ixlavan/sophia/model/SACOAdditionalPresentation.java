/*
 * A presentation subtype with no members beyond its base.
 */
package de.ixlavan.sophia.model;

public class SACOAdditionalPresentation extends SACOPresentation {
	public SACOAdditionalPresentation(SACOMapper mapper, Integer id) {
		super(mapper, id);
	}
}
