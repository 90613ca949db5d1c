package de.ixlavan.sophia.model;

/**
 * How a container's children are reached; the plain access is a list.
 */
public class SACOAccess extends SACOEntity {
	public SACOAccess(SACOMapper mapper, Integer id) {
		super(mapper, id);
	}
}
