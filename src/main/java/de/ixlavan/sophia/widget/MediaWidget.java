/*
 * A RelativeLayout base that connects a Player to an on-screen display view and a PlayerOverlay,
 * and turns player state changes into overlay updates and PlaybackStateListener callbacks. Overlay
 * events (toggle play, seek, skip, cancel, restart) drive the player's controller. Player state
 * events come back through one stored listener into handlePlayerState. setPlayer must be called
 * before play, pause, stop, seekTo, restore, dispose or any overlay input, since these use the
 * player without a null check. suspend and restore exchange a ContentPlayerState, and restore
 * loads and starts media only when that state is fresh.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RelativeLayout;

import de.ixlavan.sophia.player.Player;
import de.ixlavan.sophia.player.PlayerState;
import de.ixlavan.sophia.player.PlayerStateListener;
import de.ixlavan.sophia.presentation.PlaybackStateListener;

import timber.log.Timber;

public abstract class MediaWidget extends RelativeLayout implements StatefulContentPlayer, PlaybackStateProducer {

    /**
     * One listener instance is kept so the same reference is registered in configurePlayer and
     * removed again in dispose.
     */
    private PlayerStateListener stateListener;
    /**
     * Null until setMediaSource is called, and play does nothing while it is null.
     */
    private Uri mediaSource;
    /**
     * Optional, and every callback into it is guarded by a null check.
     */
    private PlaybackStateListener playbackStateListener = null;
    /**
     * Stays null when the widget is built in edit mode, because initOverlay returns early there.
     */
    private PlayerOverlay overlay;
    /**
     * The view currently added as the display, replaced by attachDisplay and removed by dispose.
     */
    private View display;
    private Player player;

    public MediaWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Forwards both the new and the previous state, which handlePlayerState needs to tell a
        // resume from a fresh start.
        this.stateListener = (state, prev) -> MediaWidget.this.handlePlayerState(state, prev);
        // The overlay is created here, before any display is attached, so attachDisplay can re-add
        // it on top of each new display.
        initOverlay();
        setKeepScreenOn(true);
    }

    /**
     * Constructor
     *
     * @param context  The context
     * @param attrs    The attributes
     */
    public MediaWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor
     *
     * @param context  The context
     */
    public MediaWidget(Context context) {
        this(context, null);
    }

    /**
     * Create layout parameters for the display
     *
     * @return The layout parameters
     */
    private RelativeLayout.LayoutParams createLayoutParams() {
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.addRule(RelativeLayout.CENTER_IN_PARENT);
        return layout;
    }

    /**
     * Attach the display to the view hierarchy
     *
     * @param display The display
     */
    protected void attachDisplay(View display) {

        Timber.d("Attaching the display to the view hierarchy");

        // Only one display is kept, so the previous one is removed before the new one takes its
        // place.
        if (this.display != null) {
            Timber.d("Removing the previous the display from the view hierarchy");
            removeView(this.display);
        }
        this.display = display;

        // A VideoSurface gets its surface callback registered here, so the player receives the
        // surface once it is created.
        if (display instanceof VideoSurface) {
            setVideoSurface((VideoSurface) display);
        }

        // A null display is allowed: the old one is removed and only the overlay is added back.
        if (display != null) {
            display.setLayoutParams(createLayoutParams());
            Timber.d("Attaching the display to the view hierarchy");
            addView(display);
        }

        // The overlay is removed and added again so it becomes the last child and draws above the
        // new display, since RelativeLayout draws later children on top.
        if (overlay.getParent() == this) {
            Timber.d("Removing the previous overlay from the view hierarchy");
            removeView(overlay);
        }

        Timber.d("Adding the overlay to the view hierarchy");
        addView(overlay);

        // Subclasses can supply an override through getInputOverride; the base returns null.
        overlay.setInputOverride(getInputOverride());
    }

    /**
     * Set the video surface for the player
     *
     * @param videoSurface The video surface
     */
    protected void setVideoSurface(final VideoSurface videoSurface) {
        Timber.d("Attaching the display to the player");

        // The player is given the surface in surfaceCreated rather than at once, because the
        // surface is not usable before then; the player must be set by that time.
        videoSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Timber.d("Video surface created");
                player.setVideoSurface(videoSurface);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Timber.d("Video surface destroyed");
            }
        });
    }

    /**
     * Create the player overlay
     */
    private void initOverlay() {

        // The layout editor preview gets no overlay.
        if (isInEditMode()) {
            return;
        }
        // Keeps an existing overlay and its listeners instead of replacing them.
        if (overlay != null) {
            Timber.w("An overlay is already configured");
            return;
        }

        // Creation of the player overlay
        overlay = new PlayerOverlay(getContext());

        overlay.setTogglePlayListener(() -> MediaWidget.this.handleTogglePlay());

        // wasPlaying is shared by the three callbacks of one seek gesture. startSeek pauses only a
        // playing player and records that, and endSeek resumes only in that case, so a paused
        // player stays paused after seeking.
        overlay.setSeekListener(new PlayerOverlay.OnSeekListener() {
            boolean wasPlaying = false;
            @Override
            public void startSeek() {
                if (MediaWidget.this.player.getPlayerState() == PlayerState.PLAYING) {
                    wasPlaying = true;
                    MediaWidget.this.player.getController().pause();
                }
            }

            @Override
            public void seekTo(int millis) {
                MediaWidget.this.player.getController().seekTo(millis);
            }

            @Override
            public void endSeek() {
                if (wasPlaying){
                    wasPlaying = false;
                    MediaWidget.this.player.getController().play();
                }
            }
        });

        // Skipping notifies the listener first, then dispose detaches the state listener and
        // removes the display.
        overlay.setOnPlaybackSkippedListener(() -> {
                    MediaWidget.this.handlePlaybackSkipped();
        });
        // Cancelling goes through stop, which acts only when the player is paused or playing.
        overlay.setOnPlaybackCancelledListener(() -> {
            stop();
        });
        overlay.setOnPlaybackRestartedListener(() -> {
            MediaWidget.this.handlePlaybackRestarted();
        });
    }

    /**
     *
     * @return true iff the playback was started
     */
    private boolean handleTogglePlay() {
        // Paused, stopped and completed players are started and return true. A playing player is
        // paused, and a player in error is left as it is with a log entry.
        switch (player.getPlayerState()) {
            case PAUSED:
            case STOPPED:
            case PLAYBACK_COMPLETE:
                play();
                return true;
            case PLAYING:
                pause();
                break;
            case ERROR:
                Timber.e("Can't start playback because of a previous media player error");
                break;
            // Ignore the other states
            default:
                break;
        }
        return false;
    }

    private void handlePlaybackSkipped() {
        if (playbackStateListener != null) {
            playbackStateListener.onPlaybackSkipped();
        }
        dispose();
    }

    /**
     * Rewinds to position 0 and then plays, so the media starts over from the beginning.
     */
    private void handlePlaybackRestarted() {
        seekTo(0);
        play();
    }

    /**
     * Configure the media player
     */
    private void configurePlayer() {
        // The progress updater reports into the overlay; this runs from setPlayer right after the
        // player is assigned.
        player.addPlayerStateListener(stateListener);
        player.getProgressUpdater().setListener(new PlayerOverlayProgressUpdater(overlay));
    }

    /**
     * Handle state changes of the media player
     *
     * @param state The new state of the media player
     */
    private void handlePlayerState(final PlayerState state, PlayerState prevState) {
        switch (state) {
            case PAUSED:
                handlePlaybackPaused();
                break;
            case STOPPED:
                handlePlaybackStopped();
                break;
            case PLAYBACK_COMPLETE:
                handlePlaybackComplete();
                break;
            case PLAYING:
                // A PLAYING event coming from PAUSED is a resume, and any other previous state
                // counts as a new start. For example, STOPPED to PLAYING calls
                // handlePlaybackStarted(false), which sets the duration and fires
                // onPlaybackStarted.
                handlePlaybackStarted(prevState == PlayerState.PAUSED);
                break;
            case ERROR:
                handlePlayerError();
                break;
            default:
                break;
        }
    }

    /**
     * Media player error handler; logs the error message
     *
     */
    private void handlePlayerError() {
        // Copied to a local so the null check and toString read the same value.
        Uri mediaSource = this.mediaSource;
        Timber.e("Media player error while playing %s", mediaSource != null ? mediaSource.toString() : "uninitialized source");
        // Progress updates stop on error so the overlay no longer advances.
        player.getProgressUpdater().stopProgressUpdates();

        if (playbackStateListener != null) {
            playbackStateListener.onPlaybackError();
        }
    }

    /**
     * The playback is completed
     */
    private void handlePlaybackComplete() {
        overlay.onPlaybackCompleted();
        if (playbackStateListener != null) {
            playbackStateListener.onPlaybackComplete();
        }
    }

    private void handlePlaybackStarted(boolean wasPaused) {
        overlay.setIsPlaying(true);
        // On a resume, setting the duration and the started callback are skipped, so the listener
        // hears onPlaybackStarted once per fresh start. Progress updates restart in both cases.
        if (!wasPaused) {
            overlay.setPlayDuration(player.getDuration());
            if (playbackStateListener != null) {
                playbackStateListener.onPlaybackStarted();
            }
        }
        player.getProgressUpdater().startProgressUpdates();
    }

    /**
     * The playback is paused
     */
    private void handlePlaybackPaused() {
        // Pausing stops progress updates and shows the overlay with its paused state.
        player.getProgressUpdater().stopProgressUpdates();

        overlay.setIsPlaying(false);
        overlay.show();
    }

    /**
     * The playback is stopped
     */
    private void handlePlaybackStopped() {
        // A stop is reported to the listener as a cancellation.
        player.getProgressUpdater().stopProgressUpdates();
        if (playbackStateListener != null) {
            playbackStateListener.onPlaybackCanceled();
        }
    }

    /**
     * Set the playback state listener
     *
     * @param listener The playback state listener
     */
    public void setPlaybackStateListener(PlaybackStateListener listener) {
        this.playbackStateListener = listener;
    }

    /**
     * Set the media source
     *
     * @param mediaSource The media source
     */
    public void setMediaSource(Uri mediaSource) {
        this.mediaSource = mediaSource;
    }

    /**
     * Play the media
     */
    public void play() {
        // Without a source this is a no-op, including when it is called from the overlay toggle.
        if (mediaSource == null) {
            return;
        }

        player.getController().play();
    }

    /**
     * Stop playback
     */
    public void stop() {
        // Other states, such as STOPPED or ERROR, fall through without calling the controller's
        // stop.
        PlayerState playerState = player.getPlayerState();
        switch (playerState) {
            case PAUSED:
            case PLAYING:
                player.getController().stop();
        }
    }

    /**
     * Release any resources
     */
    public void dispose() {
        // Detaches the state listener and removes the display, but keeps the overlay and the
        // player reference.
        player.removePlayerStateListener(stateListener);
        if (this.display != null) {
            removeView(display);
            display = null;
        }
    }

    /**
     *
     * @return The player overlay
     */
    public PlayerOverlay getPlayerOverlay() {
        return overlay;
    }


    public void pause() {
        player.getController().pause();
    }


    public void seekTo(int ms) {
        player.getController().seekTo(ms);
    }

    private int getPosition() {
        return player.getCurrentPosition();
    }

    /**
     * Restore the state
     */
    @Override
    public void restore(final ContentPlayerState contentPlayerState) {
        Timber.d("Restore the media widget");

        // Only a fresh state loads the media source into the player and starts playback; any other
        // state changes nothing here.
        if (contentPlayerState.isFresh()) {
            player.setMediaSource(mediaSource);
            play();
        }
    }

    /**
     * Record the current playback state
     *
     * @param state The current state
     */
    @Override
    public ContentPlayerState suspend(ContentPlayerState state) {
        Timber.d("Suspend the media widget");
        // A null state is replaced by a new one, so callers always get a non-null result.
        if (state == null) {
            state = new ContentPlayerState();
        }

        // update the state
        if (player != null) {
            PlayerState playerState = player.getPlayerState();
            // The paused flag and position are recorded only while playing or paused; otherwise
            // the state is returned unchanged. For example, paused at 12000 ms gives
            // setPaused(true) and setPosition(12000).
            if (playerState == PlayerState.PLAYING || playerState == PlayerState.PAUSED) {
                state.setPaused(playerState == PlayerState.PAUSED)
                        .setPosition(getPosition());
            }
        }
        return state;
    }

    /**
     * Set the player
     *
     * @param player The player
     */
    public void setPlayer(Player player) {
        // Registers the state listener and progress updater on the new player as well.
        this.player = player;
        configurePlayer();
    }

    /**
     * Override this method if you want to change the player input
     *
     * @return null or the input override
     */
    protected PlayerOverlay.InputOverride getInputOverride() {
        // The default is no override, and the result is passed to the overlay in attachDisplay.
        return null;
    }
}
