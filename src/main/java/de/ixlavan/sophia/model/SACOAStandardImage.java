/*
 * An image asset, read like any asset through its file column.
 */
package de.ixlavan.sophia.model;

public class SACOAStandardImage extends SACOAsset {
	public SACOAStandardImage(SACOMapper mapper, Integer id) {
		super(mapper, id);
	}
}
