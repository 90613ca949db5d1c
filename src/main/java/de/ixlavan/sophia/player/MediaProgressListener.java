package de.ixlavan.sophia.player;

/**
 * Interface Listener für Fortschritt
 */
public interface MediaProgressListener {
    /**
     * The delta is the change of position since the previous report.
     */
    void onProgress(int currentPosition, int delta);
}
