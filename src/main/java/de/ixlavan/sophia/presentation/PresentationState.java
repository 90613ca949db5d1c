/*
 * Playback outcomes of a presentation; IDLE is the default before any outcome.
 */
package de.ixlavan.sophia.presentation;

public enum PresentationState {
    IDLE, COMPLETE, SKIPPED, CANCELED, ERROR
}
