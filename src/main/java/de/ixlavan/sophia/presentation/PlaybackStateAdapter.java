/*
 * Tracks the presentation state on top of the statistics collector, mapping each playback outcome
 * to a state and forwarding every change to at most one listener.
 */
package de.ixlavan.sophia.presentation;

import android.content.Context;

import de.ixlavan.sophia.document.DocumentIdentifier;

public class PlaybackStateAdapter extends StatisticsCollector {

    protected PresentationState currentState = PresentationState.IDLE;
    protected PresentationStateListener stateListener;

    public PlaybackStateAdapter(Context context, DocumentIdentifier documentIdentifier, String playerViewType) {
        super(context, documentIdentifier, playerViewType);
    }

    public PresentationState getCurrentState() {
        return currentState;
    }

    /**
     * The playback callbacks call this rather than dispatchState, so a subclass overriding it can
     * change or drop their states, while dispatchState, being final, always stores and notifies.
     */
    public void setState(PresentationState state) {
        dispatchState(state);
    }


    /**
     * Dispatches states change and informs the stateListener.
     *
     * @param state - the new state to set
     */
    public final void dispatchState(PresentationState state) {
        this.currentState = state;
        // With no listener set the state is still stored, so getCurrentState stays current.
        if (stateListener != null) {
            stateListener.onStateChange(state);
        }
    }

    /**
     * Set the interface to listen for state changes
     *
     * @param stateListener - Listener
     */
    public void setPresentationStateListener(PresentationStateListener stateListener) {
        // Replaces any earlier listener; passing null stops notifications.
        this.stateListener = stateListener;
    }

    @Override
    public void onPlaybackComplete() {
        // Whatever the superclass does runs before the state changes and listeners are notified.
        super.onPlaybackComplete();
        setState(PresentationState.COMPLETE);
    }

    @Override
    public void onPlaybackSkipped() {
        super.onPlaybackSkipped();
        setState(PresentationState.SKIPPED);
    }

    @Override
    public void onPlaybackCanceled() {
        super.onPlaybackCanceled();
        setState(PresentationState.CANCELED);
    }

    @Override
    public void onPlaybackError() {
        super.onPlaybackError();
        setState(PresentationState.ERROR);
    }
}
