/*
 * A guiding presentation listing the containers that name it as their intro or as their outro.
 */
package de.ixlavan.sophia.model;

import java.util.List;

public class SACOGuidingPresentation extends SACOPresentation {
	public SACOGuidingPresentation(SACOMapper mapper, Integer id) {
		super(mapper, id);
	}

	public List<SACOContainer> getIntroContainers() {
		return getRelation("introContainers");
	}

	public List<SACOContainer> getOutroContainers() {
		return getRelation("outroContainers");
	}
}
