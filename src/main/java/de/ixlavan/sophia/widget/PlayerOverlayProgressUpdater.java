/*
 * Forwards each playback tick to the overlay's seek bar and asks it to refresh the time labels
 * only when accumulated ticks reach one second.
 */
package de.ixlavan.sophia.widget;

import de.ixlavan.sophia.player.MediaProgressListener;

class PlayerOverlayProgressUpdater implements MediaProgressListener {
    private static final int LABEL_UPDATE_FREQUENCY = 1000;

    private final PlayerOverlay overlay;
    private int cumulatedDelta = 0;

    PlayerOverlayProgressUpdater(PlayerOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public void onProgress(final int millis, final int delta) {
        cumulatedDelta += delta;
        overlay.updateProgress(millis, cumulatedDelta >= LABEL_UPDATE_FREQUENCY);
        // Keeps the remainder, e.g. deltas 400, 400, 400 reach 1200, trigger a label refresh and
        // carry 200.
        cumulatedDelta %= LABEL_UPDATE_FREQUENCY;
    }
}
