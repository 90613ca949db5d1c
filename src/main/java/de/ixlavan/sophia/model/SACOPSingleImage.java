package de.ixlavan.sophia.model;

import java.util.List;

/**
 * An audio track shown with images.
 */
public class SACOPSingleImage extends SACOPresentable {
	public SACOPSingleImage(SACOMapper mapper, Integer id) {
		super(mapper, id);
	}

	public SACOAsset getAudioTrack() {
		return getRelation("audioTrack");
	}

	public List<SACOAStandardImage> getImages() {
		return getRelation("images");
	}

	public boolean getAnimated() {
		return getFlag("animated");
	}

	/** Seconds for one pass over all images. */
	public float getAnimationDuration() {
		Float duration = getAttributes().getAsFloat("animationduration");
		return duration == null ? 0 : duration;
	}

	/** 0 repeats without end. */
	public int getAnimationRepeatCount() {
		Integer count = getAttributes().getAsInteger("animationrepeatcount");
		return count == null ? 0 : count;
	}
}
