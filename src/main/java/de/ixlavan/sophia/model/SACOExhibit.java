/*
 * An exhibit whose standard presentations come from the exhibit link table.
 */
package de.ixlavan.sophia.model;

import java.util.List;

public class SACOExhibit extends SACOEntity {
	public SACOExhibit(SACOMapper mapper, Integer id) {
		super(mapper, id);
	}

	public List<SACOStandardPresentation> getPresentations() {
		return getRelation("presentations");
	}
}
