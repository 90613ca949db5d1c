package de.ixlavan.sophia.player;

import android.net.Uri;

import de.ixlavan.sophia.common.Disposable;
import de.ixlavan.sophia.widget.VideoSurface;

/**
 * Interface for our generic player
 */
public interface Player extends Disposable {

    /**
     * Get the controller for the player
     *
     * @return Instance of player controller
     */
    MediaPlayerController getController();

    /**
     * Get the state of the Player
     *
     * @return current player state
     */
    PlayerState getPlayerState();


    /**
     * Getter for the progress updater. During progress updates it will notify progress listeners
     * about progress updates
     *
     * @return progress updater
     */
    MediaProgressUpdater getProgressUpdater();

    /**
     * Add a listener that will get notified about player state updates
     */
    void addPlayerStateListener(PlayerStateListener listener);

    /**
     * Remove a listener that will get notified about player state updates
     */
    void removePlayerStateListener(PlayerStateListener listener);

    /**
     * Sets the media source represented as an uri.
     *
     * @param mediaUri - uri for the media data
     */
    void setMediaSource(Uri mediaUri);

    /**
     * Sets the video surface on that the videostream is rendered
     *
     * @param videoSurface - surface to render the video on
     */
    void setVideoSurface(VideoSurface videoSurface);

    /**
     * Get the current position of the player
     *
     * @return current position
     */
    int getCurrentPosition();


    /**
     * Getter for the duration of the media
     *
     * @return duration of the media
     */
    int getDuration();
}
