/*
 * Presentable models link back to the presentation that holds them.
 */
package de.ixlavan.sophia.model;

import java.util.List;

/**
 * The media part of a presentation.
 */
public abstract class SACOPresentable extends SACOEntity {
	public SACOPresentable(SACOMapper mapper, Integer id) {
		super(mapper, id);
	}

	public SACOPresentation getPresentation() {
		// The relation loads as a list; the first entry is used, and an empty list gives null.
		List<SACOPresentation> presentations = getRelation("presentation");
		return presentations.isEmpty() ? null : presentations.get(0);
	}
}
