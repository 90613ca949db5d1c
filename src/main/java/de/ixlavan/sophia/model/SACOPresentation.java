/*
 * Presentation models: a presentable plus playback flags, each false when its column is null.
 */
package de.ixlavan.sophia.model;

public abstract class SACOPresentation extends SACOEntity {
	public SACOPresentation(SACOMapper mapper, Integer id) {
		super(mapper, id);
	}

	public SACOPresentable getPresentable() {
		return getRelation("presentable");
	}

	/**
	 * Reads the description column in the active language, else its base value.
	 */
	public String getShortDescriptionText() {
		return getDescription();
	}

	public boolean getEnableUI() {
		return getFlag("enableui");
	}

	public boolean getAutoStart() {
		return getFlag("autostart");
	}

	public boolean getAutoDismiss() {
		return getFlag("autodismiss");
	}

	public boolean getShowProgress() {
		return getFlag("showprogress");
	}
}
