/*
 * A container whose children, intro presentation and primary access load on first use through the
 * relations SACOMapper lists for containers.
 */
package de.ixlavan.sophia.model;

import java.util.List;

public class SACOContainer extends SACOEntity {
	public SACOContainer(SACOMapper mapper, Integer id) {
		super(mapper, id);
	}

	public List<SACOEntity> getChildren() {
		return getRelation("children");
	}

	public SACOGuidingPresentation getIntroPresentation() {
		return getRelation("introPresentation");
	}

	public SACOAccess getPrimaryAccessModule() {
		return getRelation("primaryAccess");
	}
}
