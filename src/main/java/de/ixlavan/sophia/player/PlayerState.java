package de.ixlavan.sophia.player;

/**
 * Different player states
 */
public enum PlayerState {
    PLAYING, PAUSED, STOPPED, PLAYBACK_COMPLETE, ERROR
}
