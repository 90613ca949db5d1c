package de.ixlavan.sophia.player;

/**
 * Interface for a progress updater to notify a listener about media progress
 */
public interface MediaProgressUpdater {

    /**
     * Set the listener for progress updates
     *
     * @param listener - interface to get notified about progress
     */
    void setListener(MediaProgressListener listener);

    /**
     * Starts the progress updates
     */
    void startProgressUpdates();

    /**
     * stops the progress updates
     */
    void stopProgressUpdates();
}
