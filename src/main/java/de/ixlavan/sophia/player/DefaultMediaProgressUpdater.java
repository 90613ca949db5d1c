/*
 * Polls the playback position on a background thread while the player state is STARTED or PAUSED,
 * and reports each change to the listener as a new position plus the change since the last report.
 * The thread ends when the state leaves those two values or when stopProgressUpdates interrupts
 * its sleep.
 */
package de.ixlavan.sophia.player;

import de.ixlavan.sophia.common.IntSupplier;
import de.ixlavan.sophia.common.Supplier;

class DefaultMediaProgressUpdater implements MediaProgressUpdater {

    /**
     * Milliseconds between polls, passed to Thread.sleep.
     */
    private static final long UPDATE_FREQUENCY = 500L;

    private final Supplier<MediaPlayerState> playerStateSupplier;
    private final IntSupplier playbackPositionSupplier;

    private Thread updateThread;
    private MediaProgressListener listener;



    DefaultMediaProgressUpdater(Supplier<MediaPlayerState> playerStateSupplier, IntSupplier playbackPositionSupplier) {
        this.playerStateSupplier = playerStateSupplier;
        this.playbackPositionSupplier = playbackPositionSupplier;
    }

    @Override
    public void setListener(MediaProgressListener listener) {
        this.listener = listener;
    }

    private void updateMediaPlayerProgress() throws InterruptedException {
        MediaPlayerState state = playerStateSupplier.get();
        // Starting from 0 makes the first delta equal the position. Example: a reading of 1500
        // gives onProgress(1500, 1500), and a next reading of 2000 gives onProgress(2000, 500). A
        // backward seek gives a negative delta.
        int lastPosition = 0;
        while (state == MediaPlayerState.STARTED || state == MediaPlayerState.PAUSED) {
            // While paused the loop keeps running but does not sample, so it resumes reporting
            // when the state returns to STARTED.
            if (state == MediaPlayerState.STARTED) {
                int position = this.playbackPositionSupplier.get();
                if (position != lastPosition) {
                    emitProgressUpdate(position, lastPosition);
                    lastPosition = position;
                }
            }
            Thread.sleep(UPDATE_FREQUENCY);
            state = playerStateSupplier.get();
        }
    }

    private void emitProgressUpdate(int newPosition, int lastPosition) {
        // The field is read once so the null check and the call use the same reference.
        MediaProgressListener listener = this.listener;
        if (listener == null) {
            return;
        }
        listener.onProgress(newPosition, newPosition - lastPosition);
    }

    @Override
    public void startProgressUpdates() {
        // Allows only one thread at a time. If the loop ends on its own, the field stays set, so
        // later calls do nothing until stopProgressUpdates clears it.
        if (updateThread != null) {
            return;
        }
        updateThread = new Thread(() -> {
            try {
                this.updateMediaPlayerProgress();
            } catch(InterruptedException ignored) { }
        });
        updateThread.start();
    }

    @Override
    public void stopProgressUpdates() {
        Thread updateThread = this.updateThread;
        if (updateThread == null) {
            return;
        }
        // The interrupt breaks the sleep, and the lambda catches the resulting
        // InterruptedException to end the thread quietly.
        updateThread.interrupt();
        this.updateThread = null;
    }
}
