/*
 * Exposes a presentation as media info, reading its display name and short description on each
 * call.
 */
package de.ixlavan.sophia.presentation;

import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.player.MediaInfo;

/**
 * Presentation impl. for media info
 */

public class PresentationMediaInfo implements MediaInfo {

    /**
     * Not checked here; a null presentation fails only when a getter is called.
     */
    private final SACOPresentation presentation;

    public PresentationMediaInfo(SACOPresentation presentation) {
        this.presentation = presentation;
    }

    @Override
    public String getName() {
        return presentation.getDisplayName();
    }

    @Override
    public CharSequence getDescription() {
        return presentation.getShortDescriptionText();
    }
}
