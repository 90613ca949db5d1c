/*
 * Shows a presentable's images while an audio track plays: a single still image, a timed
 * slideshow, or a swipeable display. configure must run before play or pause because both read
 * config; it picks the display and, only for animated configs with at least two images, creates
 * the ImageSwitcher handler that drives the slideshow. Play and pause start and stop the timed
 * switches, keeping the time left in remainder so a resumed slideshow continues its current wait.
 * Each handled message advances the index, wraps it and counts loops, and queues the next switch
 * until the loop count is reached.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.lang.ref.WeakReference;
import java.util.List;

public class SingleImageWidget extends MediaWidget {

    /**
     * animationInterval is in seconds and is spread across all images, and a loopCount of 0 means
     * the slideshow repeats without end.
     */
    public static class Config {

        public final Uri mediaSource;

        public final List<String> images;

        public final boolean isAnimated;

        public final float animationInterval;

        public final int loopCount;

        public final boolean swipeEnabled;

        public final boolean zoomEnabled;

        public final boolean decorationEnabled;

        public Config(Uri mediaSource, List<String> images, boolean isAnimated, float animationInterval, int loopCount, boolean swipeEnabled, boolean zoomEnabled, boolean decorationEnabled) {
            this.mediaSource = mediaSource;
            this.images = images;
            this.isAnimated = isAnimated;
            this.animationInterval = animationInterval;
            this.loopCount = loopCount;
            this.swipeEnabled = swipeEnabled;
            this.zoomEnabled = zoomEnabled;
            this.decorationEnabled = decorationEnabled;
        }
    }

    private static final int MSG_SHOW_IMAGE = 1;

    /**
     * A floor in seconds applied to the configured interval before it is divided among the images.
     */
    private static final int MINIMUM_IMAGE_INTERVAL_SECONDS = 1;

    private static final float MAX_SCALE = 2.5f;

    private Config config;

    private View display;

    private ImageSwitcher handler;

    private PlayerOverlay.InputOverride overlayInputOverride;

    /**
     * Advanced by displayNextImage and overwritten when a swipe drag completes, so the next timed
     * switch follows from the image the user dragged to.
     */
    private int currentImageIndex = 0;

    private int loopsPlayed = 0;

    /**
     * Milliseconds to wait when play next resumes the slideshow; it starts as one full image
     * interval.
     */
    private long remainder;

    /** When the queued image switch is due, in uptime milliseconds. */
    private long switchDue;

    /**
     * Guards against queueing a second switch message while one is already pending.
     */
    private boolean isAnimating;

    /**
     * True when any of swipe, zoom or decoration is enabled; displayNextImage relies on it to know
     * that display is a SwipeDisplay.
     */
    private boolean swipeEnabled;

    public SingleImageWidget(Context context) {
        super(context);
    }

    public SingleImageWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleImageWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void configure(Config config) {
        this.config = config;

        // An empty image list still attaches a blank View, so a display is always present.
        if (config.images.size() > 0) {
            // Animation needs at least two images; a single animated image falls through to the
            // still-image branch with zoom set by config.
            if (config.isAnimated && config.images.size() > 1) {
                // Example: 10.0 seconds over 4 images gives 1000 * 10 / 4 = 2500 ms per image; the
                // cast drops fractions, so 2.9 seconds counts as 2, and values below 1 are raised
                // to 1.
                long interval = 1000L * Math.max((long)config.animationInterval, MINIMUM_IMAGE_INTERVAL_SECONDS) / config.images.size();
                (handler = new ImageSwitcher(this)).setImageIntervalMillis(interval);
                remainder = handler.getImageInterval();

                swipeEnabled = config.swipeEnabled || config.zoomEnabled || config.decorationEnabled;

                if (swipeEnabled) {
                    SwipeDisplay swipeDisplay = new SwipeDisplay(getContext(), config.images, MAX_SCALE);
                    swipeDisplay.setDragGestureListener(new SwipeDisplay.DragGestureListener() {
                        @Override
                        public void onDragStarted() {
                            pauseAnimation();
                        }

                        @Override
                        public void onDragComplete(int index) {
                            // Completing a drag only records the index and does not resume the
                            // slideshow, which stays paused until a resume callback arrives.
                            currentImageIndex = index;
                        }
                    });

                    if (config.zoomEnabled) {
                        swipeDisplay.setZoomToggleListener(new SwipeDisplay.ZoomToggleListener() {
                            @Override
                            public void onZoomModeStarted() {
                                pauseAnimation();
                            }

                            @Override
                            public void onZoomModeEnded() {
                                resumeImageAnimation();
                            }
                        });
                    }

                    swipeDisplay.setImageSwitchController(new ImageSwitchController() {
                        @Override
                        public void pauseImageSwitch() {
                            pauseAnimation();
                        }
                        @Override
                        public void resumeImageSwitch() {
                            resumeImageAnimation();
                        }
                    });
                    display = swipeDisplay;

                    // Routes overlay input to the swipe display so its gestures keep working under
                    // the overlay.
                    overlayInputOverride = swipeDisplay.getInputOverride();

                    swipeDisplay.setPageIndicatorEnabled(config.decorationEnabled);

                    attachDisplay(display);

                } else {
                    // In an animated slideshow without swipe, zoom stays off and images are
                    // swapped by setImage.
                    display = new SubsamplingScaleImageView(getContext());
                    ((SubsamplingScaleImageView) display).setMaxScale(MAX_SCALE);
                    ((SubsamplingScaleImageView) display).setImage(ImageSource.uri(config.images.get(0)));
                    ((SubsamplingScaleImageView) display).setZoomEnabled(false);

                    attachDisplay(display);
                }
            } else {
                display = new SubsamplingScaleImageView(getContext());
                ((SubsamplingScaleImageView) display).setMaxScale(MAX_SCALE);
                ((SubsamplingScaleImageView) display).setImage(ImageSource.uri(config.images.get(0)));
                ((SubsamplingScaleImageView) display).setZoomEnabled(config.zoomEnabled);

                if (config.zoomEnabled) {
                    overlayInputOverride = new DefaultInputOverride((SubsamplingScaleImageView) display);
                }

                attachDisplay(display);
            }
        } else {
            display = new View(getContext());
            attachDisplay(display);
        }
    }

    boolean isAnimated() {
        return config.isAnimated;
    }

    @Override
    public void play() {
        super.play();

        // With a still-image config, resumeAnimation does nothing, so only the keep-screen-on flag
        // changes.
        resumeAnimation(remainder);
        setKeepScreenOn(true);
    }

    void resumeImageAnimation() {
        // Discards any partial remainder and restarts with a full interval; it is reached only
        // from swipe callbacks, which exist only when the handler was created.
        remainder = handler.getImageInterval();
        resumeAnimation(remainder);
    }

    private void resumeAnimation(long interval) {
        if (config.isAnimated && config.images.size() > 1) {
            if (!isAnimating) {
                isAnimating = true;

                // Removing first ensures a single pending switch even if one was left queued.
                handler.removeMessages(MSG_SHOW_IMAGE);

                // The due time is recorded so pauseAnimation can work out how much of the wait is
                // left.
                switchDue = SystemClock.uptimeMillis() + interval;
                handler.sendMessageDelayed(
                        handler.obtainMessage(MSG_SHOW_IMAGE),
                        interval
                );
            }
        }
    }

    @Override
    public void pause() {
        super.pause();

        pauseAnimation();
        setKeepScreenOn(false);
    }

    private void pauseAnimation() {
        if (config.isAnimated) {
            if (isAnimating) {
                isAnimating = false;

                // Example: a switch due at 10000 and paused at 9200 leaves 800 ms; pausing at or
                // after the due time falls back to a full interval.
                remainder = switchDue - SystemClock.uptimeMillis();
                if(remainder <= 0) {
                    remainder = handler.getImageInterval();
                }

                handler.removeMessages(MSG_SHOW_IMAGE);
            }
        }
    }

    /**
     * Returns false to end the message chain, either when not animating or when the loops are used
     * up. With 3 images and loopCount 2, the second wrap sets loopsPlayed to 2 and stops; the
     * index is reset to 0 but the last image stays on screen.
     */
    boolean displayNextImage() {
        if (isAnimating) {
            if (++currentImageIndex >= config.images.size()) {
                currentImageIndex = 0;
                loopsPlayed++;
            }

            if (config.loopCount == 0 || loopsPlayed < config.loopCount) {
                if (swipeEnabled) {
                    ((SwipeDisplay) display).scrollToIndex(currentImageIndex);
                } else {
                    ((SubsamplingScaleImageView) display).setImage(ImageSource.uri(config.images.get(currentImageIndex)));
                }

                return true;
            }
        }

        return false;
    }

    @Override
    protected PlayerOverlay.InputOverride getInputOverride() {
        return overlayInputOverride;
    }

    @Override
    public void dispose() {
        super.dispose();

        // Queued switches are dropped and the handler is released, so no further messages reach
        // this widget.
        if (handler != null) {
            handler.removeMessages(MSG_SHOW_IMAGE);
            handler = null;
        }
    }

    /**
     * Holds the widget only through a weak reference, so pending messages do not keep it from
     * being collected.
     */
    private static class ImageSwitcher extends Handler {

        private final WeakReference<SingleImageWidget> widgetRef;

        private long imageInterval;

        public ImageSwitcher(SingleImageWidget widget) {
            this.widgetRef = new WeakReference<>(widget);
        }

        public void setImageIntervalMillis(long intervalMillis) {
            imageInterval = intervalMillis;
        }

        public long getImageInterval() {
            return imageInterval;
        }

        @Override
        public void handleMessage(Message msg) {
            SingleImageWidget widget = widgetRef.get();

            // Messages arriving after the widget was collected, or for a non-animated config, are
            // ignored.
            if (widget != null && widget.isAnimated()) {
                switch (msg.what) {
                    case MSG_SHOW_IMAGE:
                        if (widget.displayNextImage()) {
                            removeMessages(MSG_SHOW_IMAGE);
                            // The due time is refreshed before the next message is queued, so a
                            // pause between switches computes the correct remainder.
                            widget.switchDue = SystemClock.uptimeMillis() + imageInterval;
                            sendMessageDelayed(
                                    obtainMessage(MSG_SHOW_IMAGE),
                                    imageInterval
                            );
                        }
                        break;
                }
            }
        }
    }
}
