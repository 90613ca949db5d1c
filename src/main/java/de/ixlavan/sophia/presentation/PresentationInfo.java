/*
 * Carries a presentation's row id and the state its screen ended in as a bundle; fromBundle
 * restores what getBundle stored.
 */
package de.ixlavan.sophia.presentation;

import android.os.Bundle;

import de.ixlavan.sophia.model.SACOPresentation;

/**
 * The presentation a screen plays and the state it ended in; passed on as a bundle.
 */
public class PresentationInfo {

    private static final String ID = "PresentationInfo.id";
    private static final String STATE = "PresentationInfo.state";

    /** -1 when no presentation is known. */
    public int id = -1;

    public PresentationState state = PresentationState.IDLE;

    /**
     * Used only by fromBundle, which starts from the defaults.
     */
    private PresentationInfo() {
    }

    public PresentationInfo(SACOPresentation presentation) {
        if (presentation != null) {
            id = presentation.getId();
        }
    }

    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(ID, id);
        bundle.putString(STATE, state.name());
        return bundle;
    }

    public static PresentationInfo fromBundle(Bundle bundle) {
        PresentationInfo info = new PresentationInfo();
        if (bundle != null) {
            // A null bundle or a missing key keeps the defaults -1 and IDLE.
            info.id = bundle.getInt(ID, -1);
            // The state travels as its enum name; a name that is no constant makes valueOf throw.
            info.state = PresentationState.valueOf(bundle.getString(STATE, PresentationState.IDLE.name()));
        }
        return info;
    }
}
