/*
 * A standard presentation adds intro and outro guiding presentations and a list of exhibits, each
 * loaded as a relation on first use.
 */
package de.ixlavan.sophia.model;

import java.util.List;

public class SACOStandardPresentation extends SACOPresentation {
	public SACOStandardPresentation(SACOMapper mapper, Integer id) {
		super(mapper, id);
	}

	public SACOGuidingPresentation getIntro() {
		return getRelation("intro");
	}

	public SACOGuidingPresentation getOutro() {
		return getRelation("outro");
	}

	public List<SACOExhibit> getExhibits() {
		return getRelation("exhibits");
	}
}
