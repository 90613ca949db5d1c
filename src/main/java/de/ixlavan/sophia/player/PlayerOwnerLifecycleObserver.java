/*
 * Turns the owner's start and stop lifecycle events into foreground and background callbacks, and
 * remembers visibility between them.
 */
package de.ixlavan.sophia.player;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import timber.log.Timber;

class PlayerOwnerLifecycleObserver implements LifecycleObserver {

    private final Runnable moveToBackgroundListener;
    private final Runnable moveToForegroundListener;
    /**
     * False until the first ON_START, so the app counts as hidden before any event.
     */
    private boolean isAppVisible = false;

    /**
     * Takes the foreground callback first, the reverse of the field order.
     */
    PlayerOwnerLifecycleObserver(Runnable moveToForeground, Runnable moveToBackground) {
        this.moveToBackgroundListener = moveToBackground;
        this.moveToForegroundListener = moveToForeground;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onAppMovedToBackground() {
        Timber.d("App moved to background");
        // Set before running the callback, so the callback already sees the new visibility.
        isAppVisible = false;
        moveToBackgroundListener.run();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onAppMovedToForeground() {
        Timber.d("App moved to foreground");
        isAppVisible = true;
        moveToForegroundListener.run();
    }


    boolean isAppVisible() {
        return isAppVisible;
    }
}
