/*
 * An access subtype with no members beyond its base.
 */
package de.ixlavan.sophia.model;

public class SACOKeypadAccess extends SACOAccess {
	public SACOKeypadAccess(SACOMapper mapper, Integer id) {
		super(mapper, id);
	}
}
