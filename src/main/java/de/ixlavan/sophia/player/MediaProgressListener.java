package de.ixlavan.sophia.player;

/**
 * Interface Listener für Fortschritt
 */
public interface MediaProgressListener {
    /**
     * Position and duration arrive together, so a ratio needs no extra call.
     */
    void onProgress(int currentPosition, int duration);
}
