/*
 * Lets a view accept a listener that receives its playback events.
 */
package de.ixlavan.sophia.widget;

import de.ixlavan.sophia.presentation.PlaybackStateListener;

public interface PlaybackStateProducer {
    void setPlaybackStateListener(PlaybackStateListener listener);
}
