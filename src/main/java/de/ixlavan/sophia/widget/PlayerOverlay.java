/*
 * Provides an overlay for a media player that shows a play/pause button, navigation bar, seek bar,
 * volume bar, text labels and an optional follow-up dialog, and fades them in and out.
 * setConfiguration decides which of these exist and fills autoHideComponents. toggleWithAnimation
 * runs one shared show or hide animation on those views, and the animation callbacks then set real
 * visibility, the isAnimating/touchInputEnabled guards and the autohide timer. The AutohideHandler
 * calls hide FADE_DELAY ms after startAutohide; dragging either bar cancels that timer and
 * releasing it restarts the timer only while playing. setConfiguration must run before
 * setIsPlaying or onPlaybackCompleted, which read config directly.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.audio.VolumeController;
import de.ixlavan.sophia.util.OverlayConfig;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class PlayerOverlay extends RelativeLayout {
    private static final String LOG_TAG = "PlayerOverlay";
    /**
     * The only message AutohideHandler acts on; any other value is logged as an error.
     */
    private static final int MSG_AUTOHIDE = 1;
    /**
     * Delay in milliseconds between the last interaction (or start of playback) and the automatic
     * hide.
     */
    private static final long FADE_DELAY = 3000;
    /**
     * Lower bound for the volume bar's max, so a device with few volume steps still gets a
     * fine-grained bar.
     */
    private static final int MIN_VOLUME_STEPS = 100;

    /**
     * Views that fade together on each toggle; filled only by initOverlayComponents, in
     * configuration order.
     */
    private final List<View> autoHideComponents = new LinkedList<View>();

    /**
     * Set from animation start to animation end; while true, toggleWithAnimation, hide and show do
     * nothing.
     */
    private boolean isAnimating = false;
    private boolean isPlaying = false;
    /**
     * Reflects the last applyVisibility call, not the animation in progress; initOverlayComponents
     * sets it to false.
     */
    private boolean isVisible = true;
    //requests one extra layout pass on the first toggle
    private boolean visibilityHackApplied = false;
    /**
     * Cleared while an overlay animation runs so onTouchEvent consumes every touch until it ends.
     */
    private boolean touchInputEnabled = true;

    private Handler handler;
    private OverlayConfig config;
    private OverlayAttributeProvider attributeProvider;

    private View overlayContainer;

    private View playerControls;
    private View playerButtons;
    private FontIcon togglePlayButton;

    private NavigationBar navigationBar;

    private View seekControls;
    private TextView elapsedTime;
    private TextView remainingTime;
    private SeekBar seekBar;

    private View volumeControls;
    private SeekBar volumeBar;

    private View followUpView;

    private OnTogglePlayListener togglePlayListener;
    private OnSeekListener seekListener;
    private OnPlaybackSkippedListener playbackSkippedListener;
    private OnPlaybackCancelledListener playbackCancelledListener;
    private OnPlaybackRestartedListener playbackRestartedListener;
    /**
     * Track length in ms; used as the seek bar max and to compute the remaining-time label.
     */
    private int playDuration;
    private InputOverride inputOverride;
    private VolumeController volumeController;
    private VolumeController.VolumeChangeListener volumeListener;
    /**
     * Ratio of volume bar max to device max volume, e.g. device max 15 gives bar max 100 and a
     * scale of about 6.667.
     */
    private double volumeStepScale;
    /**
     * Last device level sent or reported, so drags within the same rounded level don't call
     * setVolume again.
     */
    private int lastVolumeLevel;
    private Animation overlayHideAnimation;
    private Animation overlayShowAnimation;

    public PlayerOverlay(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        inflate(getContext(), R.layout.player_overlay, this);

        // In the layout editor only the layout is inflated; the handler and listeners stay unset.
        if (isInEditMode()) {
            return;
        }

        handler = new AutohideHandler(this);

        overlayContainer = findViewById(R.id.player_overlay);
        playerControls = overlayContainer.findViewById(R.id.player_controls);
        playerButtons = overlayContainer.findViewById(R.id.player_buttons);
        togglePlayButton =
                playerButtons.findViewById(R.id.play_button);
        // The listener's return value is taken as the new playing state, which updates the icon
        // and the autohide timer.
        togglePlayButton.setOnClickListener(clickedView -> {
            if (togglePlayListener != null) {
                setIsPlaying(togglePlayListener.onTogglePlay());
            }
        });

        navigationBar = overlayContainer.findViewById(R.id.navigation_bar);
        navigationBar.setVisibleButtons(NavigationBar.LEFT_BUTTON);
        navigationBar.getLeftButton().setOnClickListener(clickedView -> {
            if (playbackCancelledListener != null) {
                playbackCancelledListener.onPlaybackCancelled();
            }
        });

        seekControls = overlayContainer.findViewById(R.id.seek_controls);
        elapsedTime = seekControls.findViewById(R.id.time_elapsed);
        remainingTime = seekControls.findViewById(R.id.time_remaining);

        seekBar = seekControls.findViewById(R.id.seek_bar);
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Audio is muted while the user drags the seek bar and unmuted on release; the
                // autohide timer is cancelled for the drag.
                if (volumeController != null) {
                    volumeController.unmute();
                }

                if (isPlaying) {
                    startAutohide();
                }
                if (seekListener != null) {
                    seekListener.endSeek();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (volumeController != null) {
                    volumeController.mute();
                }

                handler.removeMessages(MSG_AUTOHIDE);
                if (seekListener != null) {
                    seekListener.startSeek();
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only user drags are forwarded; updateProgress sets progress programmatically, so
                // playback ticks never echo back as seeks. Progress is in ms because the bar max
                // is playDuration.
                if (fromUser) {
                    updateTimeDisplay(progress);
                    if (seekListener != null) {
                        seekListener.seekTo(progress);
                    }
                }
            }
        });

        volumeControls = overlayContainer.findViewById(R.id.volume_controls);

        volumeBar = volumeControls.findViewById(R.id.volume_control);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isPlaying) {
                    startAutohide();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                handler.removeMessages(MSG_AUTOHIDE);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }

                // Maps bar progress back to a device level, e.g. progress 50 with scale 100/15
                // gives 7.5, which rounds to 8.
                int volumeLevel = (int) Math.round(progress / volumeStepScale);
                if (volumeLevel != lastVolumeLevel) {
                    lastVolumeLevel = volumeLevel;
                    if (volumeController != null) {
                        volumeController.setVolume(volumeLevel);
                    }
                }
            }
        });

        // Keeps the bar in step with volume changes reported by the controller, using the same
        // scale as setVolumeController.
        volumeListener = volume -> {
            lastVolumeLevel = volume;
            volumeBar.setProgress((int) Math.round(volume * volumeStepScale));
            return true;
        };

        // Tapping the overlay cancels any pending autohide first so a timer set before the tap
        // can't hide it right after.
        setOnClickListener(clickedView -> {
            handler.removeMessages(MSG_AUTOHIDE);
            toggleWithAnimation();
        });

        overlayShowAnimation =
                AnimationUtils.loadAnimation(getContext(), R.anim.overlay_controls_show);
        overlayHideAnimation =
                AnimationUtils.loadAnimation(getContext(), R.anim.overlay_controls_hide);

        // Both animations share the start handler that blocks toggling and touch input; only the
        // end handlers differ.
        overlayHideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                onOverlayAnimationStarted();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onOverlayHideAnimationEnded();
            }
        });

        overlayShowAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                onOverlayAnimationStarted();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onOverlayShowAnimationEnded();
            }
        });
    }

    void onOverlayAnimationStarted() {
        isAnimating = true;
        touchInputEnabled = false;
    }

    /**
     * The animation only changes drawing, so the views are set INVISIBLE here to stay hidden
     * afterwards. A follow-up view outside the autohide list is hidden with them.
     */
    void onOverlayHideAnimationEnded() {
        applyVisibility(INVISIBLE);

        //set follow up dialog to invisible
        if (followUpView != null && !config.followUp.autoHide) {
            followUpView.setVisibility(INVISIBLE);
        }
        isAnimating = false;

        if (isPlaying) {
            startAutohide();
        }
        touchInputEnabled = true;
    }

    /**
     * A follow-up view outside the autohide list is revealed only when playback is not running;
     * while playing, the hide timer is started instead.
     */
    void onOverlayShowAnimationEnded() {
        applyVisibility(VISIBLE);

        isAnimating = false;

        if (isPlaying) {
            startAutohide();
        } else if (followUpView != null && !config.followUp.autoHide) {
            //set follow up dialog to visible
            followUpView.setVisibility(VISIBLE);
        }
        touchInputEnabled = true;
    }

    /**
     * A null config leaves every component as inflated. Each call appends to autoHideComponents
     * and inflates the follow-up ViewStub, which a ViewStub allows once.
     */
    public void setConfiguration(OverlayConfig config,
                                 OverlayAttributeProvider attributeProvider) {
        this.config = config;
        this.attributeProvider = attributeProvider;

        if (this.config != null) {
            initOverlayComponents();
        }
    }

    /**
     * Each section present in config is made visible and, if its autoHide flag is set, added to
     * the fading list; absent sections become GONE and skip drawing.
     */
    private void initOverlayComponents() {
        if (config.navigation != null) {
            navigationBar.setVisibility(VISIBLE);
            navigationBar.setTitle(
                    attributeProvider.getOverlayAttribute(config.navigation.titleProperty));
            if (config.navigation.autoHide) {
                autoHideComponents.add(navigationBar);
            }
        } else {
            navigationBar.setVisibility(GONE);
            navigationBar.setWillNotDraw(true);
        }

        if (config.volume != null) {
            volumeControls.setVisibility(VISIBLE);
            if (config.volume.autoHide) {
                autoHideComponents.add(volumeControls);
            }
        } else {
            volumeControls.setVisibility(GONE);
            volumeControls.setWillNotDraw(true);
        }

        if (config.controls != null) {
            playerControls.setVisibility(VISIBLE);

            switch (config.controls.buttonSetting) {
                case HIDDEN:
                    playerButtons.setVisibility(GONE);
                    playerButtons.setWillNotDraw(true);
                    break;
                default:
                    playerButtons.setVisibility(VISIBLE);
            }

            switch (config.controls.seekbarSetting) {
                case DISABLED:
                    // DISABLED keeps the bar visible as a progress display but non-interactive,
                    // with a fully transparent ARGB thumb.
                    seekBar.setVisibility(VISIBLE);//do not hide the seek bar
                    seekBar.setEnabled(false);
                    seekBar.setThumb(new ColorDrawable(0x00000000));
                    break;
                case HIDDEN:
                    //hide whole range entirely
                    seekControls.setVisibility(GONE);
                    seekControls.setWillNotDraw(true);
                    break;
                default:
                    seekBar.setVisibility(VISIBLE);
            }

            if (config.controls.autoHide) {
                autoHideComponents.add(playerControls);
            }
        } else {
            playerControls.setVisibility(GONE);
            playerControls.setWillNotDraw(true);
        }

        // POPUP with an image file inflates the full dialog; POPUP without one inflates the simple
        // layout with useSimpleFollowUp true; any other type inflates the simple layout with it
        // false. Either way initializeFollowUpDialog wires only the play button unless the layout
        // is the full POPUP dialog.
        if (config.followUp != null) {
            ViewStub followUpStub = findViewById(R.id.followup_dialog);

            boolean useSimpleFollowUp;
            switch (config.followUp.type) {
                case POPUP:
                    File followUpFile = null;
                    if (attributeProvider != null) {
                        followUpFile = attributeProvider.getFollowUpImagePath();
                    }

                    if (followUpFile != null) {
                        followUpStub.setLayoutResource(R.layout.followup_dialog);
                        followUpView = followUpStub.inflate();
                        useSimpleFollowUp = false;

                        //setup preview image
                        if (config.followUp != null &&
                                config.followUp.type == OverlayConfig.FollowUpType.POPUP) {
                            ImageView previewImage =
                                    followUpView.findViewById(
                                            R.id.followup_preview_image);

                            Picasso.with(getContext()).load(followUpFile).into(previewImage);
                            String title = attributeProvider.getFollowUpTitle();
                            // A missing title is shown as empty text.
                            if (title == null) {
                                title = "";
                            }
                            ((TextView) followUpView.findViewById(R.id.followup_preview_name)).
                                    setText(title);
                        }
                    } else {
                        followUpStub.setLayoutResource(R.layout.simple_follow_up);
                        followUpView = followUpStub.inflate();
                        useSimpleFollowUp = true;
                    }
                    break;
                default:
                    followUpStub.setLayoutResource(R.layout.simple_follow_up);
                    followUpView = followUpStub.inflate();
                    useSimpleFollowUp = false;
                    break;
            }

            initializeFollowUpDialog(useSimpleFollowUp);
            if (config.followUp.autoHide) {
                autoHideComponents.add(followUpView);
            } else {
                //hide it if it is not part of the autohide components
                followUpView.setVisibility(INVISIBLE);
            }
        }

        // Labels are built in code; the numeric sizes are in sp, the unit setTextSize(float) uses.
        // Each label goes to the fading or the static group by its autoHide flag.
        if (config.labels != null) {
            ViewGroup autoHideLabelGroup =
                    overlayContainer.findViewById(R.id.overlay_autohide_labels);
            ViewGroup staticLabelGroup =
                    overlayContainer.findViewById(R.id.overlay_static_labels);

            Context ctx = getContext();
            for (OverlayConfig.OverlayLabelConfig label : config.labels) {
                TextView labelView = new TextView(ctx);
                labelView.setTypeface(Typeface.DEFAULT_BOLD);
                labelView.setMaxLines(label.maxLines);
                labelView.setTextColor(label.color);

                switch (label.size) {
                    case MINI:
                        labelView.setTextSize(10);
                        break;
                    case NORMAL:
                        labelView.setTextSize(18);
                        break;
                    case LARGE:
                        labelView.setTextSize(28);
                        break;
                    case JUMBO:
                        labelView.setTextSize(38);
                        break;
                }

                labelView.setText(attributeProvider.getOverlayAttribute(label.attributeName));
                if (label.autoHide) {
                    autoHideLabelGroup.addView(labelView);
                } else {
                    staticLabelGroup.addView(labelView);
                }
            }

            // A group is shown only if it received at least one label, and only the fading group
            // joins autoHideComponents.
            if (autoHideLabelGroup.getChildCount() > 0) {
                autoHideLabelGroup.setVisibility(VISIBLE);
                autoHideComponents.add(autoHideLabelGroup);
            }

            if (staticLabelGroup.getChildCount() > 0) {
                staticLabelGroup.setVisibility(VISIBLE);
            }
        }

        // The overlay starts hidden with isVisible false, so the first toggle runs the show
        // animation.
        applyVisibility(INVISIBLE);
    }

    public void setDetailText(String detail) {
        navigationBar.setDetailText(detail);
    }

    /**
     * The old controller's listener is removed before the swap so it no longer moves this bar.
     * Example: getMaxVolume 15, getVolume 6 gives bar max 100, scale 6.667 and progress 40; a
     * device max of 150 gives bar max 150 and scale 1.
     */
    public void setVolumeController(VolumeController volumeController) {
        if (this.volumeController != null) {
            this.volumeController.removeVolumeChangeListener(volumeListener);
        }
        this.volumeController = volumeController;

        if (volumeController != null) {
            int maxVolume = volumeController.getMaxVolume();
            //make sure this has a certain minimum size
            int max = Math.max(maxVolume, MIN_VOLUME_STEPS);
            volumeStepScale = (double) max / maxVolume;
            lastVolumeLevel = volumeController.getVolume();

            volumeBar.setMax(max);
            volumeBar.setProgress((int) Math.round(lastVolumeLevel * volumeStepScale));
            volumeController.addVolumeChangeListener(volumeListener);
        }
    }

    /**
     * Sets the seek bar range in ms, so the millis passed to updateProgress map directly to bar
     * progress.
     */
    public void setPlayDuration(int duration) {
        this.playDuration = duration;
        seekBar.setMax(duration);
    }

    public void setTogglePlayListener(OnTogglePlayListener listener) {
        togglePlayListener = listener;
    }

    public void setSeekListener(OnSeekListener listener) {
        seekListener = listener;
    }

    public void setOnPlaybackSkippedListener(OnPlaybackSkippedListener playbackSkippedListener) {
        this.playbackSkippedListener = playbackSkippedListener;
    }

    public void setOnPlaybackCancelledListener
            (OnPlaybackCancelledListener playbackCancelledListener) {
        this.playbackCancelledListener = playbackCancelledListener;
    }

    public void setOnPlaybackRestartedListener
            (OnPlaybackRestartedListener playbackRestartedListener) {
        this.playbackRestartedListener = playbackRestartedListener;
    }

    /**
     * The play button always reports a skip. In the full popup, the preview image also skips,
     * close toggles the overlay, and repeat hides the overlay and restarts playback only when a
     * restart listener is set.
     */
    private void initializeFollowUpDialog(boolean useSimpleDialog) {
        OnClickListener clickListener =
                view -> {
                    if (playbackSkippedListener != null) {
                        playbackSkippedListener.onPlaybackSkipped();
                    }
                };
        followUpView.findViewById(R.id.followup_play_button).setOnClickListener(clickListener);

        if (!useSimpleDialog
                && config.followUp.type == OverlayConfig.FollowUpType.POPUP) {
            followUpView.findViewById(R.id.followup_preview_image).setOnClickListener(
                    clickListener);
            followUpView.findViewById(R.id.followup_close_button).setOnClickListener(
                    view -> toggleWithAnimation());
            followUpView.findViewById(R.id.followup_repeat_button).setOnClickListener(
                    view -> {
                        if (playbackRestartedListener != null) {
                            hide();
                            playbackRestartedListener.onPlaybackRestarted();
                        }
                    });
        }
    }

    /**
     * Unchanged states return early so repeated calls don't restart the timer. When buttons are
     * HIDDEN the state is stored but the icon and timer are left alone.
     */
    public void setIsPlaying(boolean isPlaying) {
        if (this.isPlaying == isPlaying) {
            return;
        }
        this.isPlaying = isPlaying;

        if (config.controls != null && config.controls.buttonSetting !=
                OverlayConfig.ControlsButtonSetting.HIDDEN) {
            if (isPlaying) {
                togglePlayButton.setText(R.string.icon_pause);
                togglePlayButton.setContentDescription(
                        getResources().getString(R.string.describe_player_pause));
                startAutohide();
            } else {
                togglePlayButton.setText(R.string.icon_play);
                togglePlayButton.setContentDescription(
                        getResources().getString(R.string.describe_player_play));
                //stop hiding while not playing
                handler.removeMessages(MSG_AUTOHIDE);
            }
        }
    }

    /**
     * After playback ends, the overlay is shown only for a follow-up configured with autoShow;
     * show does nothing if already visible or animating.
     */
    public void onPlaybackCompleted() {
        setIsPlaying(false);
        if (followUpView != null && config.followUp.autoShow) {
            show();
        }
    }

    public boolean isVisible() {
        return this.isVisible;
    }

    /**
     * Runs on the handler's thread, the one that built the overlay, so progress reported from
     * elsewhere is applied there; labels change only when updateLabels is true.
     */
    protected void updateProgress(final int millis, boolean updateLabels) {
        handler.post(() -> {
            seekBar.setProgress(millis);
            if (updateLabels) {
                updateTimeDisplay(millis);
            }
        });
    }

    public void hide() {
        if (isAnimating || !isVisible) {
            return;
        }

        toggleWithAnimation();
    }

    public void show() {
        if (isAnimating || isVisible) {
            return;
        }

        toggleWithAnimation();
    }

    /**
     * The override gets the target visibility before the animation starts. Visibility itself
     * changes only in the animation end callbacks. If autoHideComponents is empty and the
     * follow-up view isn't animated, no callback fires and isVisible stays unchanged.
     */
    private void toggleWithAnimation() {
        if (isAnimating) {
            return;
        }

        if (inputOverride != null && inputOverride.isEnabled()) {
            inputOverride.onToggleOverlay(!isVisible);
        }

        Animation showHideAnimation = isVisible ? overlayHideAnimation : overlayShowAnimation;
        for (View autoHide : autoHideComponents) {
            autoHide.startAnimation(showHideAnimation);
        }

        //start animation on follow up view in case it is visible during hide animation
        if (!isPlaying && followUpView != null && !config.followUp.autoHide) {
            followUpView.startAnimation(showHideAnimation);
            overlayContainer.requestLayout();
        }

        if (!visibilityHackApplied) {
            overlayContainer.requestLayout();
            visibilityHackApplied = true;
        }
    }

    /**
     * The previous override is unlinked before the new one is pointed back at this overlay.
     */
    public void setInputOverride(InputOverride overrideInput) {
        if (this.inputOverride != null) {
            this.inputOverride.setPlayerOverlay(null);
        }
        this.inputOverride = overrideInput;
        if (this.inputOverride != null) {
            this.inputOverride.setPlayerOverlay(this);
        }
    }

    /**
     * Returning true during an animation consumes the touch. While hidden, an enabled override
     * handles the touch first; anything it doesn't consume goes to default handling, which can
     * fire the click listener and toggle the overlay.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchInputEnabled) {
            return true;
        }

        //wait until animation completes
        if (!isVisible && !isAnimating &&
                inputOverride != null && inputOverride.isEnabled()) {
            if (inputOverride.onTouchEvent(event)) {
                return true;
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Both INVISIBLE and GONE count as not visible.
     */
    private void applyVisibility(int visibility) {
        for (View autoHide : autoHideComponents) {
            autoHide.setVisibility(visibility);
        }
        isVisible = (visibility == View.VISIBLE);
    }

    /**
     * No timer while hidden. Pending messages are removed first so only one hide is queued and the
     * full FADE_DELAY restarts.
     */
    public void startAutohide() {
        if (!isVisible) {
            return;
        }

        handler.removeMessages(MSG_AUTOHIDE);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_AUTOHIDE), FADE_DELAY);
    }

    /**
     * Example: millis 75,500 with playDuration 200,000 gives "01:15" and "-02:04". Minutes wrap at
     * 60, so 3,900,000 ms shows "05:00".
     */
    private void updateTimeDisplay(int millis) {
        StringBuilder builder = new StringBuilder(6);
        builder.append(String.format("%02d:%02d", (millis / 1000 / 60) % 60, (millis / 1000) % 60));
        elapsedTime.setText(builder.toString());

        builder.setLength(0);
        builder.append(String.format("-%02d:%02d", ((playDuration - millis) / 1000 / 60) % 60,
                ((playDuration - millis) / 1000) % 60));
        remainingTime.setText(builder.toString());
    }

    /**
     * Resets the animation guards and drops any queued hide so a re-attached overlay accepts
     * touches and toggles again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAnimating = false;
        touchInputEnabled = true;
        handler.removeMessages(MSG_AUTOHIDE);
    }

    /**
     * Returns the playing state after the toggle; the overlay applies it through setIsPlaying.
     */
    public interface OnTogglePlayListener {
        boolean onTogglePlay();
    }

    public interface OnSeekListener {
        void seekTo(int position);

        void startSeek();

        void endSeek();
    }

    public interface OnPlaybackSkippedListener {
        void onPlaybackSkipped();
    }

    public interface OnPlaybackCancelledListener {
        void onPlaybackCancelled();
    }

    public interface OnPlaybackRestartedListener {
        void onPlaybackRestarted();
    }

    public interface OnSkipForwardListener {
        void onSkipForward();
    }

    public interface OnSkipBackwardListener {
        void onSkipBackward();
    }

    public interface OnVolumeChangeListener {
        void onVolumeChange(int volume);
    }

    public interface OverlayAttributeProvider {
        String getOverlayAttribute(String attributeName);

        String getFollowUpTitle();

        File getFollowUpImagePath();
    }

    /**
     * Receives touches while the overlay is hidden and a call on each toggle, only while enabled;
     * enabled starts as true.
     */
    public static abstract class InputOverride {
        private PlayerOverlay playerOverlay;
        private boolean enabled = true;

        PlayerOverlay getPlayerOverlay() {
            return playerOverlay;
        }

        void setPlayerOverlay(PlayerOverlay overlay) {
            this.playerOverlay = overlay;
        }

        void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        boolean isEnabled() {
            return enabled;
        }

        abstract void onToggleOverlay(boolean newVisibility);

        abstract boolean onTouchEvent(MotionEvent event);
    }

    /**
     * Holds the overlay weakly so a delayed hide message does not keep a discarded overlay in
     * memory; a cleared reference skips the hide.
     */
    private static class AutohideHandler extends Handler {
        private final WeakReference<PlayerOverlay> overlayRef;

        public AutohideHandler(PlayerOverlay overlay) {
            overlayRef = new WeakReference<PlayerOverlay>(overlay);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUTOHIDE:
                    PlayerOverlay overlay = overlayRef.get();
                    if (overlay != null) {
                        overlay.hide();
                    }
                    break;
                default:
                    Log.e(LOG_TAG, "Unknown message type: " + msg.toString());
            }
        }
    }
}
