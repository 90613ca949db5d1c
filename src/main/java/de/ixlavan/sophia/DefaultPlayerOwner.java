/*
 * Adapts a lifecycle owner and a media info into a PlayerOwner: getLifecycle asks the wrapped
 * owner for its lifecycle on each call, and getMediaInfo returns the stored info as given.
 */
package de.ixlavan.sophia;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import de.ixlavan.sophia.player.MediaInfo;
import de.ixlavan.sophia.player.PlayerOwner;

class DefaultPlayerOwner implements PlayerOwner {

	private final LifecycleOwner lifecycleOwner;

	private final MediaInfo mediaInfo;

	DefaultPlayerOwner(LifecycleOwner lifecycleOwner, MediaInfo mediaInfo) {
		this.lifecycleOwner = lifecycleOwner;
		this.mediaInfo = mediaInfo;
	}

	@Override
	public Lifecycle getLifecycle() {
		return lifecycleOwner.getLifecycle();
	}

	@Override
	public MediaInfo getMediaInfo() {
		return mediaInfo;
	}

}
