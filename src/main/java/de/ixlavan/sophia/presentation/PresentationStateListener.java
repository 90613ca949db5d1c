/*
 * Callback told each time a presentation's state changes.
 */
package de.ixlavan.sophia.presentation;

public interface PresentationStateListener {
    void onStateChange(PresentationState state);
}
