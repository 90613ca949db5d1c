package de.ixlavan.sophia.player;

/**
 * Controller for a MediaPlayer
 */
public interface MediaPlayerController {
    void pause();

    void play();

    void stop();

    /**
     * Position is an int, like Player.getCurrentPosition and getDuration.
     */
    void seekTo(int position );

}
