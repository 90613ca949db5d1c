/*
 * A container subtype that keeps every container relation unchanged.
 */
package de.ixlavan.sophia.model;

public class SACOExhibitContainer extends SACOContainer {
	public SACOExhibitContainer(SACOMapper mapper, Integer id) {
		super(mapper, id);
	}
}
