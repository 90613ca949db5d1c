/*
 * A presentable whose media is the asset held in its videoTrack relation.
 */
package de.ixlavan.sophia.model;

public class SACOPVideo extends SACOPresentable {
	public SACOPVideo(SACOMapper mapper, Integer id) {
		super(mapper, id);
	}

	public SACOAsset getVideoTrack() {
		return getRelation("videoTrack");
	}
}
