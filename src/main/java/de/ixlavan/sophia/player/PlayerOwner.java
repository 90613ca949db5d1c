/*
 * Gives a player its owner's media info and lifecycle to follow.
 */
package de.ixlavan.sophia.player;

import androidx.lifecycle.Lifecycle;

public interface PlayerOwner {
    MediaInfo getMediaInfo();
    Lifecycle getLifecycle();
}
