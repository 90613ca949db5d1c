/*
 * Wraps an Android MediaPlayer with two state machines. mediaPlayerState follows the underlying
 * MediaPlayer's lifecycle, while the inner Controller keeps a simpler PlayerState for clients and
 * state listeners. Controller commands store a pending action and call startPlayback,
 * pausePlayback, stopPlayback or seekToPosition, which move the MediaPlayer forward as needed:
 * reset and set the data source, prepareAsync, then start. Because preparing is asynchronous, the
 * prepared callback calls applyPendingAction to issue the command again. Error and completion
 * callbacks move the Controller to ERROR or PLAYBACK_COMPLETE, and the progress updater polls
 * mediaPlayerState and the current position.
 */
package de.ixlavan.sophia.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;

import de.ixlavan.sophia.widget.VideoSurface;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

public class DefaultPlayer implements Player {

    /**
     * Value that marks no pending seek in seekPosition.
     */
    private static final int NONE = -1;

    private final Context context;
    private final MediaPlayer mediaPlayer;
    /**
     * Tracked separately from controller.currentState: a new player is NOT_INITIALIZED here while
     * the Controller reports STOPPED.
     */
    private MediaPlayerState mediaPlayerState;

    private Controller controller;
    private Uri source;

    /**
     * A requested seek in milliseconds, held until the MediaPlayer is in a state where the seek
     * can be applied.
     */
    private int seekPosition = NONE;
    private MediaProgressUpdater progressUpdater;


    public DefaultPlayer(Context context, MediaPlayer mediaPlayer) {
        this.context = context;
        this.mediaPlayer = mediaPlayer;
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener for it.
        this.mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            this.handleMediaPlayerError(what, extra);
            return true;
        });
        this.mediaPlayer.setOnPreparedListener(mp -> handleMediaPlayerPrepared());
        this.mediaPlayer.setOnCompletionListener(mp -> handleMediaPlaybackCompleted());
        this.mediaPlayerState = MediaPlayerState.NOT_INITIALIZED;

        controller = new Controller();
        // The lambda reads the field on every poll, so the updater always sees the current state
        // rather than a copy.
        progressUpdater = new DefaultMediaProgressUpdater(() -> mediaPlayerState, mediaPlayer::getCurrentPosition);
    }

    @Override
    public PlayerState getPlayerState() {
        return controller.getPlayerState();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        // While a seek is pending, the requested position is reported, so callers see the target
        // before the MediaPlayer has moved there.
        return (seekPosition < 0) ? mediaPlayer.getCurrentPosition() : seekPosition;
    }

    @Override
    public void setVideoSurface(VideoSurface surface) {
        // A null surface detaches the display, removes the size listener and turns off keeping the
        // screen on.
        boolean hasSurface = surface != null;
        MediaPlayer.OnVideoSizeChangedListener sizeChangedListener = hasSurface ?
            (mp, width, height) -> surface.setVideoSize(width, height) : null;
        SurfaceHolder holder = hasSurface ? surface.getHolder() : null;

        this.mediaPlayer.setDisplay(holder);
        this.mediaPlayer.setOnVideoSizeChangedListener(sizeChangedListener);
        this.mediaPlayer.setScreenOnWhilePlaying(hasSurface);
    }

    @Override
    public void addPlayerStateListener(PlayerStateListener listener) {
        controller.addPlayerStateListener(listener);
    }

    @Override
    public void removePlayerStateListener(PlayerStateListener listener) {
        controller.removePlayerStateListener(listener);
    }

    @Override
    public MediaProgressUpdater getProgressUpdater() {
        return progressUpdater;
    }

    private void handleMediaPlaybackCompleted() {
        Timber.d("Media playback complete");
        mediaPlayerState = MediaPlayerState.PLAYBACK_COMPLETED;
        controller.moveToState(PlayerState.PLAYBACK_COMPLETE);
    }

    private void handleMediaPlayerError(int what, int extra) {
        Timber.e("Media player error: code=%d, extra=%d", what, extra);
        mediaPlayerState = MediaPlayerState.ERROR;
        controller.moveToState(PlayerState.ERROR);
    }

    private void handleMediaPlayerPrepared() {
        Timber.d("Media player is prepared");
        mediaPlayerState = MediaPlayerState.PREPARED;
        // The callers left the command stored as a pending action, so replaying it here moves the
        // player from PREPARED to its target state.
        controller.applyPendingAction();
    }

    private void applySeekPosition() {
        if (seekPosition < 0) {
            return;
        }

        Timber.d("Seeking to %d", seekPosition);
        mediaPlayer.seekTo(seekPosition);

        // Clearing the value makes each requested seek apply only once.
        seekPosition = NONE;
    }

    @Override
    public void setMediaSource(Uri source) {
        Timber.d("Media source configured to %s", source);
        this.source = source;
        // A loaded player goes back to IDLE, so the next command applies the new source.
        if (mediaPlayerState != MediaPlayerState.NOT_INITIALIZED && mediaPlayerState != MediaPlayerState.DISPOSED) {
            mediaPlayerState = MediaPlayerState.IDLE;
        }
    }

    private void startPlayback() {
        Timber.d("Starting playback");
        // Trace from a new player: NOT_INITIALIZED, then applyDataSource sets INITIALIZED, then
        // the recursive call prepares and the state becomes PREPARING. Later onPrepared sets
        // PREPARED and replays the pending PLAY, which reaches startMediaPlayer.
        switch (mediaPlayerState) {
            case NOT_INITIALIZED:
            case IDLE:
                applyDataSource();
                // If the data source failed, mediaPlayerState is unchanged. Without this check the
                // recursive call would try again indefinitely.
                if (controller.currentState == PlayerState.ERROR) {
                    break;
                }
                startPlayback();
                break;

            case INITIALIZED:
            case STOPPED:
                prepareMediaPlayerAsync();
                break;

            // Nothing to do here, because the pending PLAY runs once onPrepared fires.
            case PREPARING:
                break;

            case PREPARED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
                startMediaPlayer();
                break;

            case STARTED:
                break;

            case ERROR:
                throw new IllegalStateException("Can't start the playback because of media player error");

            case DISPOSED:
                throw new IllegalStateException("The player has already been disposed");
        }
    }

    private void applyDataSource() {
        Timber.d("Setting media player data source to %s", source);
        if (source == null) {
            Timber.e("The media source must be initialized");
            controller.moveToState(PlayerState.ERROR);
            return;
        }

        // reset puts the MediaPlayer back in its idle state, so setDataSource is valid even when a
        // source was set earlier.
        mediaPlayer.reset();

        try {
            mediaPlayer.setDataSource(context, source);
            mediaPlayerState = MediaPlayerState.INITIALIZED;
        } catch (IOException e) {
            Timber.e(e, "Failed to apply the data source");
            controller.moveToState(PlayerState.ERROR);
        }
    }

    private void prepareMediaPlayerAsync() {
        Timber.d("Prepare media player async");
        mediaPlayer.prepareAsync();
        mediaPlayerState = MediaPlayerState.PREPARING;
    }

    private void startMediaPlayer() {
        applySeekPosition();

        Timber.d("Start media player");
        mediaPlayer.start();
        mediaPlayerState = MediaPlayerState.STARTED;
        controller.moveToState(PlayerState.PLAYING);
    }

    private void pausePlayback() {
        Timber.d("Pausing the playback");
        switch (mediaPlayerState) {
            case NOT_INITIALIZED:
            case IDLE:
                applyDataSource();
                pausePlayback();
                break;

            case INITIALIZED:
            case STOPPED:
                prepareMediaPlayerAsync();
                break;

            case PREPARING:
                // The stored PAUSE is replayed by applyPendingAction once preparation finishes.
                controller.setPendingAction(PendingAction.PAUSE);
                break;

            case PREPARED:
            case PLAYBACK_COMPLETED:
                // Goes through startMediaPlayer, which also applies a pending seek, and then
                // pauses, so the player ends PAUSED.
                startMediaPlayer();
                pauseMediaPlayer();
                break;

            case STARTED:
                pauseMediaPlayer();
                break;

            case ERROR:
                throw new IllegalStateException("Can't pause playback because of media player error");

            case DISPOSED:
                throw new IllegalStateException("The player has already been disposed");
        }
    }

    private void pauseMediaPlayer() {
        Timber.d("Pause media player");
        mediaPlayer.pause();
        mediaPlayerState = MediaPlayerState.PAUSED;
        controller.moveToState(PlayerState.PAUSED);
    }

    private void stopPlayback() {
        Timber.d("Stopping the playback");
        switch (mediaPlayerState) {
            case NOT_INITIALIZED:
            case IDLE:
                applyDataSource();
                stopPlayback();
                break;

            case INITIALIZED:
                prepareMediaPlayerAsync();
                break;

            case PREPARING:
                // The stored STOP is replayed by applyPendingAction once preparation finishes.
                controller.setPendingAction(PendingAction.STOP);
                break;

            case PREPARED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
            case STARTED:
                stopMediaPlayer();
                break;

            case STOPPED:
                break;

            case ERROR:
                throw new IllegalStateException("Can't stop the playback because of media player error");

            case DISPOSED:
                throw new IllegalStateException("The player has already been disposed");
        }
    }

    private void stopMediaPlayer() {
        Timber.d("Stop media player");
        mediaPlayer.stop();
        mediaPlayerState = MediaPlayerState.STOPPED;
        controller.moveToState(PlayerState.STOPPED);
    }

    /**
     * In the active states the seek is applied at once. In other states the player is prepared
     * first and seekPosition stays stored until startMediaPlayer or a replayed PLAY or PAUSE
     * applies it.
     */
    private void seekToPosition() {
        Timber.d("Seeking to position");
        switch (mediaPlayerState) {
            case NOT_INITIALIZED:
            case IDLE:
                applyDataSource();
                if (controller.currentState == PlayerState.ERROR) {
                    break;
                }
                seekToPosition();
                break;

            case INITIALIZED:
            case STOPPED:
                prepareMediaPlayerAsync();
                break;

            case PREPARING:
                break;

            case PREPARED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
            case STARTED:
                applySeekPosition();
                break;

            case ERROR:
                throw new IllegalStateException("Can't seek because of media player error");

            case DISPOSED:
                throw new IllegalStateException("The player has already been disposed");
        }
    }

    @Override
    public void dispose() {
        Timber.d("Disposing the media player");

        // A second call only logs a warning, so the MediaPlayer is released once.
        if (mediaPlayerState == MediaPlayerState.DISPOSED) {
            Timber.w("Player is already disposed.");
            return;
        }
        mediaPlayerState = MediaPlayerState.DISPOSED;
        // Clearing the pending action leaves applyPendingAction nothing to replay after disposal.
        controller.clearPendingAction();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    @Override
    public MediaPlayerController getController() {
        return controller;
    }


    private enum PendingAction {
        PLAY,
        PAUSE,
        STOP
    }

    private class Controller implements MediaPlayerController {

        /**
         * Starts as STOPPED, so play() is accepted on a new player.
         */
        PlayerState currentState = PlayerState.STOPPED;
        private PendingAction pendingAction;
        private final List<PlayerStateListener> stateListeners = new CopyOnWriteArrayList<>();

        @Override
        public void play() {
            clearPendingAction();
            // The command is stored before dispatching so that, if dispatching ends in an
            // asynchronous prepare, onPrepared can run it again.
            setPendingAction(PendingAction.PLAY);
            // play() while PLAYING matches no case and does nothing.
            switch (currentState) {
                case PAUSED:
                case STOPPED:
                case PLAYBACK_COMPLETE:
                    startPlayback();
                    break;
                case ERROR:
                    throw new IllegalStateException("Can't start the playback while in error state");
            }
        }

        @Override
        public void pause() {
            clearPendingAction();
            setPendingAction(PendingAction.PAUSE);
            switch (currentState) {
                case PLAYING:
                    pausePlayback();
                    break;
                case STOPPED:
                    Timber.w("Attempted to pause the player while it was stopped");
                    break;
                case PLAYBACK_COMPLETE:
                    Timber.w("Attempted to pause the player after it finished");
                    break;
                case ERROR:
                    throw new IllegalStateException("Can't pause the playback while in error state");
            }
        }

        @Override
        public void stop() {
            clearPendingAction();
            setPendingAction(PendingAction.STOP);
            switch (currentState) {
                case PLAYING:
                case PAUSED:
                case PLAYBACK_COMPLETE:
                    stopPlayback();
                    break;
                case ERROR:
                    throw new IllegalStateException("Can't stop the playback while in error state");
            }
        }

        @Override
        public void seekTo(int position) {
            // Negative positions are clamped to NONE, which also cancels a pending seek. Example:
            // seekTo(-5) stores -1 and returns, while seekTo(3000) while STOPPED calls
            // seekToPosition.
            seekPosition = Math.max(NONE, position);
            if (seekPosition < 0) {
                return;
            }
            switch (currentState) {
                case PLAYING:
                case PAUSED:
                case STOPPED:
                case PLAYBACK_COMPLETE:
                    seekToPosition();
                    break;
            }
        }

        PlayerState getPlayerState() {
            return currentState;
        }

        private void setPendingAction(PendingAction pendingAction) {
            Timber.d("Set pending player action %s", pendingAction);
            this.pendingAction = pendingAction;
        }

        private void clearPendingAction() {
            this.pendingAction = null;
        }

        private void applyPendingAction() {
            PendingAction pendingAction = this.pendingAction;
            if (pendingAction == null) {
                Timber.d("No player action is pending");
                return;
            }

            Timber.d("Applying pending action: %s", pendingAction);

            // The action is cleared before dispatching, because play, pause and stop each store a
            // pending action again.
            clearPendingAction();

            switch (pendingAction) {
                case PLAY:
                    // A pending seek is applied before resuming, and only for PLAY and PAUSE, not
                    // for STOP.
                    applySeekPosition();
                    this.play();
                    break;
                case PAUSE:
                    applySeekPosition();
                    this.pause();
                    break;
                case STOP:
                    this.stop();
            }
        }

        void moveToState(PlayerState newState) {
            // Setting the same state again is ignored, so listeners only hear real transitions.
            if (newState == this.currentState) {
                return;
            }

            Timber.d("Moving to player state: %s", newState);

            PlayerState previousState = this.currentState;
            this.currentState = newState;
            // CopyOnWriteArrayList iterates over a snapshot, so a listener may remove itself
            // during the callback. The service does this in releaseMediaPlayer after a finished
            // state.
            for (PlayerStateListener listener : stateListeners) {
                listener.onPlayerStateChanged(currentState, previousState);
            }
        }

        void addPlayerStateListener(PlayerStateListener listener) {
            // A null listener is ignored so every stored listener can be called without a check.
            if (listener == null) {
                return;
            }
            stateListeners.add(listener);
        }

        void removePlayerStateListener(PlayerStateListener listener) {
            stateListeners.remove(listener);
        }
    }
}
