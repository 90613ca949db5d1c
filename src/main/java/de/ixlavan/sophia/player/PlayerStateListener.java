package de.ixlavan.sophia.player;

public interface PlayerStateListener {
    /**
     * Dispatch player state when changed
     *
     * @param newState - new player state
     * @param oldState - old player state
     */
    void onPlayerStateChanged(PlayerState newState, PlayerState oldState);
}
