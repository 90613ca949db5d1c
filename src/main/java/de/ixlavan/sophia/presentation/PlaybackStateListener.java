package de.ixlavan.sophia.presentation;

/**
 * Told of the playback events of a presentation.
 */
public interface PlaybackStateListener {
    void onPlaybackStarted();

    void onPlaybackComplete();

    void onPlaybackSkipped();

    void onPlaybackCanceled();

    void onPlaybackError();
}
