/*
 * Lists the lifecycle states a single media player can pass through.
 */
package de.ixlavan.sophia.player;

public enum MediaPlayerState {
    NOT_INITIALIZED, IDLE, INITIALIZED, PREPARED, PREPARING, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED, ERROR, DISPOSED
}
