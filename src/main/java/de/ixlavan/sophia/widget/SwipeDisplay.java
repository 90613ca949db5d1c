/*
 * Shows a looping, swipeable gallery of image URIs with three SubsamplingScaleImageView instances
 * placed side by side by translation and rotated between left, center and right roles after each
 * switch. Each touch goes first to the center view for pinch and pan, then to a gesture detector
 * whose horizontal scrolls drive a Scroller. computeScroll applies the scroller position each
 * frame; once it stops, finishScroll swaps the views and preloads the new neighbors. Zoom state is
 * read by reflection, and swiping is blocked while zoomed or zooming. scrollToIndex animates to a
 * neighbor or jumps elsewhere.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewCompat;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import de.ixlavan.sophia.util.LayoutUtil;

import java.lang.reflect.Field;
import java.util.List;

public class SwipeDisplay extends FrameLayout {

    /**
     * Duration in milliseconds of the animated neighbor switch started by scrollToIndex. Settles
     * after a drag use the Scroller's own default duration.
     */
    public static final int DEFAULT_SCROLL_DURATION = 500;

    /**
     * Fraction of the view width a released drag must exceed to complete the switch. With width
     * 1000, a drag of 600 gives 0.6 and snaps over, while a drag of 400 springs back.
     */
    private static final float SNAP_THRESHOLD = 0.5f;
    private static final short PAGE_INDICATOR_BOTTOM_MARGIN = 10;
    /**
     * Marks a neighbor index as not yet resolved, so initLeftImage or initRightImage computes and
     * loads it on next use.
     */
    private static final int NONE = -1;

    /**
     * Handed to the player overlay through getInputOverride. Touches it intercepts reach this
     * view, and its showing state hides or shows the page indicator.
     */
    private final PlayerOverlay.InputOverride inputOverride;

    /**
     * Private fields of SubsamplingScaleImageView read by reflection to tell whether a zoom
     * gesture or scale animation is running. A field stays null when its lookup failed, and then
     * checkZoomInProgress never updates the zoom flag.
     */
    private Field isZoomingField;
    private Field isQuickScalingField;
    private Field animationField;

    private final Scroller scroller;

    private final GestureDetectorCompat gestureDetector;

    /**
     * These hold roles, not fixed views: finishScroll rotates the three references after each
     * switch, so the view shown in the middle changes.
     */
    private SubsamplingScaleImageView leftView;
    private SubsamplingScaleImageView centerView;
    private SubsamplingScaleImageView rightView;

    /**
     * URI last passed to the view now in each role. These are rotated with the views so an
     * unchanged image is not set again.
     */
    private String leftUri;
    private String centerUri;
    private String rightUri;

    private final List<String> imageUris;
    /**
     * Positions in imageUris for each role. The neighbors stay NONE until loaded.
     */
    private int leftImageIndex = NONE;
    private int centerImageIndex = NONE;
    private int rightImageIndex = NONE;

    /**
     * Horizontal finger movement in pixels summed since the drag started, positive toward the
     * right. It is the target translation of the center view.
     */
    private float currentDragDelta;
    /**
     * Set by scrollToIndex for an animated neighbor switch, so computeScroll calls finishScroll
     * once the scroller stops even without a drag.
     */
    private boolean isAutoScrolling;
    private boolean isDragging;
    /**
     * True from releasing a drag until finishScroll, while the settle animation runs.
     */
    private boolean isFinishingScroll;
    private boolean isInZoomMode;
    private boolean zoomEnabled;
    private boolean isZoomInProgress;

    /**
     * Fields of the animation object held in anim. They are looked up on the first animation seen
     * and then reused.
     */
    private Field scaleStartField;
    private Field scaleEndField;

    private DragGestureListener dragGestureListener;
    private ZoomToggleListener zoomToggleListener;

    private enum Direction {
        NONE, LEFT, RIGHT
    }

    private Direction currentScrollDirection = Direction.NONE;
    private PageIndicator pageIndicator;

    private ImageSwitchController imageSwitchController;


    public SwipeDisplay(Context context, List<String> imageUris, float maxImageScale) {
        super(context);

        // imageUris needs at least one entry: an empty list makes the modulo in getImageIndex
        // divide by zero and throw ArithmeticException.
        this.imageUris = imageUris;
        scroller = new Scroller(context);

        leftView = new SubsamplingScaleImageView(context);
        centerView = new SubsamplingScaleImageView(context);
        rightView = new SubsamplingScaleImageView(context);

        // Zoom stays off until a ZoomToggleListener is set, because onZoomStateChanged calls that
        // listener without a null check.
        setZoomEnabled(false);
        leftView.setMaxScale(maxImageScale);
        centerView.setMaxScale(maxImageScale);
        rightView.setMaxScale(maxImageScale);

        resetZoom();

        addView(leftView);
        addView(centerView);
        addView(rightView);

        // Only the right neighbor is preloaded here. The left one loads on the first drag to the
        // right or after the first switch.
        setImageIndex(0);
        initRightImage();

        gestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // A touch during a running drag or settle aborts the scroller and runs endDrag and
                // finishScroll at once, so the pending rotation of views happens before the new
                // gesture is handled.
                if (isDragging || isFinishingScroll) {
                    scroller.abortAnimation();
                    endDrag();
                    finishScroll();
                }

                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                // start horizontal swipe, if...
                if (
                    !isInZoomMode && // disallow while in zoomed mode
                    !isZoomInProgress && // disallow while the user is zooming
                    e1 != null && // must be available
                    e2 != null && // must be available
                    distanceX != 0 // must actually move. opposed to scroll/move up/down.
                ) {
                    // Direction comes from the whole gesture, down point minus current point. A
                    // down point of 500 and a current point of 300 give 200, which is LEFT and
                    // pulls in the right neighbor.
                    Direction direction = getDirection(e1.getX() - e2.getX());

                    // A drag starts on the first scroll and again whenever the direction flips.
                    // Each start loads the neighbor on the new side and restarts currentDragDelta
                    // at zero.
                    if (currentScrollDirection != direction || !isDragging) {
                        currentScrollDirection = direction;
                        startDrag();
                    }

                    // distanceX is the previous position minus the current one, so its negation is
                    // the finger's movement. Moving 15 pixels right gives distanceX -15 and adds
                    // +15.
                    dragBy(-distanceX);

                    return true;
                }

                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // After asking the overlay, if any, to show, the tap is left unconsumed.
                PlayerOverlay playerOverlay = inputOverride.getPlayerOverlay();
                if (playerOverlay != null) {
                    playerOverlay.show();
                }

                return false;
            }

        });

        inputOverride = new PlayerOverlay.InputOverride() {

            @Override
            boolean onTouchEvent(MotionEvent e) {
                return SwipeDisplay.this.onTouchEvent(e);
            }

            @Override
            void onToggleOverlay(boolean isShowing) {
                if (pageIndicator != null) {
                    pageIndicator.setVisibility(isShowing ? GONE : VISIBLE);
                }
            }
        };

        // Each lookup fails on its own, and any null field disables the zoom detection in
        // checkZoomInProgress.
        try {
            isZoomingField = SubsamplingScaleImageView.class.getDeclaredField("isZooming");
            isZoomingField.setAccessible(true);
        } catch (NoSuchFieldException e) {
            // silent catch in order to maintain a consistent behavior even
            // if the varaible was renamed
        }

        try {
            isQuickScalingField = SubsamplingScaleImageView.class.getDeclaredField("isQuickScaling");
            isQuickScalingField.setAccessible(true);
        } catch (NoSuchFieldException e) {
            // silent catch in order to maintain a consistent behavior even
            // if the varaible was renamed
        }

        try {
            animationField = SubsamplingScaleImageView.class.getDeclaredField("anim");
            animationField.setAccessible(true);
        } catch (NoSuchFieldException e) {
            // silent catch in order to maintain a consistent behavior even
            // if the varaible was renamed
        }

    }

    public void setDragGestureListener(final DragGestureListener dragGestureListener) {
        this.dragGestureListener = dragGestureListener;
    }

    public void setZoomToggleListener(ZoomToggleListener zoomToggleListener) {
        this.zoomToggleListener = zoomToggleListener;

        // enable zoom if and only if there is a zoom listener.
        setZoomEnabled(zoomToggleListener != null);
    }

    /**
     * Keeps the three image views and zoomEnabled in step. computeScroll and onTouchEvent poll
     * zoom state only while this is true.
     */
    private void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;

        leftView.setZoomEnabled(enabled);
        centerView.setZoomEnabled(enabled);
        rightView.setZoomEnabled(enabled);
    }

    public void setImageSwitchController(ImageSwitchController imageSwitchController) {
        this.imageSwitchController = imageSwitchController;
    }

    public void setPageIndicatorEnabled(boolean enabled) {
        if (enabled) {
            if (pageIndicator == null) {
                pageIndicator = new PageIndicator(getContext());

                FrameLayout.LayoutParams addParams = generateDefaultLayoutParams();
                addParams.bottomMargin = LayoutUtil.toPixel(PAGE_INDICATOR_BOTTOM_MARGIN, this);

                addView(pageIndicator, addParams);
            }
        } else {
            if (pageIndicator != null) {
                removeView(pageIndicator);
                pageIndicator = null;
            }
        }
    }

    /**
     * A positive distance means the finger moved left, so the right image comes in. Zero yields
     * NONE, which startDrag ignores.
     */
    private static Direction getDirection(float mostRecentDistance) {
        if (mostRecentDistance > 0) {
            return Direction.LEFT;
        } else if (mostRecentDistance < 0) {
            return Direction.RIGHT;
        }

        return Direction.NONE;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A zero-sized layout is skipped, because translating the neighbors by a zero width would
        // stack them on the center.
        if (w * h > 0) {
            resetViewTranslations(w);

            // Zoom is reset only on a real resize from a non-zero size, not on the first layout.
            // It is posted so it runs after the new layout.
            if (oldw * oldh > 0) {
                post(() -> resetZoom());
            }
        }
    }

    /**
     * Places the neighbors one full width off each side: width 1080 puts the left view at -1080
     * and the right view at 1080.
     */
    private void resetViewTranslations(int width) {
        centerView.setTranslationX(0);
        leftView.setTranslationX(-width);
        rightView.setTranslationX(width);
    }

    private void resetZoom() {
        centerView.resetScaleAndCenter();
        leftView.resetScaleAndCenter();
        rightView.resetScaleAndCenter();
    }

    /**
     * The index is wrapped first. With one image every index equals the center and nothing
     * happens; with two images both neighbors are the same index, so the first branch animates to
     * the left.
     */
    public void scrollToIndex(int index) {
        index = getImageIndex(index);

        // target view is already visible and centered.
        if (index == centerImageIndex) {
            return;
        }

        if (index == getImageIndex(centerImageIndex + 1)) {
            // scroll to the left
            isAutoScrolling = true;

            if (imageSwitchController != null) {
                // pause the automatic image switch while scrolling
                imageSwitchController.pauseImageSwitch();
            }

            currentScrollDirection = Direction.LEFT;

            initRightImage();
            // Moves one width to the left from the current translation over
            // DEFAULT_SCROLL_DURATION. From 0 with width 1080, the center ends at -1080 and the
            // right view at 0; computeScroll then sees isAutoScrolling and runs finishScroll.
            scroller.startScroll((int) centerView.getTranslationX(), 0, -getWidth(), 0, DEFAULT_SCROLL_DURATION);

            ViewCompat.postInvalidateOnAnimation(this);
        } else if (index == getImageIndex(centerImageIndex - 1)) {
            // scroll to the right
            isAutoScrolling = true;

            if (imageSwitchController != null) {
                // pause the automatic image switch while scrolling
                imageSwitchController.pauseImageSwitch();
            }

            currentScrollDirection = Direction.RIGHT;

            initLeftImage();
            scroller.startScroll((int) centerView.getTranslationX(), 0, getWidth(), 0, DEFAULT_SCROLL_DURATION);

            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            // fall back if the target image isn't an immediate neighbor
            // non-scrolling image switch implicates a potential setImage task

            // revert any potential swipe operation in progress
            resetViewTranslations(getWidth());

            // A distant index jumps without animation. Resetting translations first undoes a
            // half-finished swipe.
            setImageIndex(index);
        }
    }

    public void setImageIndex(final int imageIndex) {
        // Both neighbors become NONE so the next init call recomputes them from the new center.
        // The center image is set only when its URI differs from the one shown, and a null URI
        // leaves the old image in place.
        centerImageIndex = getImageIndex(imageIndex);

        // mark these two neighbors as 'to be loaded'.
        leftImageIndex = NONE;
        rightImageIndex = NONE;

        String centerImageUri = imageUris.get(centerImageIndex);
        if (centerImageUri != null && !centerImageUri.equals(centerUri)) {
            centerUri = centerImageUri;
            centerView.setImage(ImageSource.uri(centerUri));
        }

        if (pageIndicator != null) {
            pageIndicator.invalidate();
        }
    }

    /**
     * Wraps any int into the list range. With 5 images, 7 becomes 2, and -1 stays -1 after % 5,
     * then 5 is added to give 4.
     */
    private int getImageIndex(int imageIndex) {
        imageIndex = imageIndex % imageUris.size();
        if (imageIndex < 0) {
            imageIndex += imageUris.size();
        }

        return imageIndex;
    }

    private void initRightImage() {
        // Does nothing while the right index is resolved. Otherwise it resolves the index and sets
        // a new image only if the URI changed.
        if (rightImageIndex == NONE) {
            rightImageIndex = getImageIndex(centerImageIndex + 1);

            String rightImageUri = imageUris.get(rightImageIndex);
            if (rightImageUri != null && !rightImageUri.equals(rightUri)) {
                rightUri = rightImageUri;
                rightView.setImage(ImageSource.uri(rightUri));
            }
        }
    }

    private void initLeftImage() {
        if (leftImageIndex == NONE) {
            leftImageIndex = getImageIndex(centerImageIndex - 1);

            String leftImageUri = imageUris.get(leftImageIndex);
            if (leftImageUri != null && !leftImageUri.equals(leftUri)) {
                leftUri = leftImageUri;
                leftView.setImage(ImageSource.uri(leftUri));
            }
        }
    }

    /**
     * Only LEFT or RIGHT starts a drag. NONE returns before isDragging is set or the listener is
     * told.
     */
    private void startDrag() {
        // lookup not-yet-loaded images and load those

        switch (currentScrollDirection) {
            case RIGHT:
                initLeftImage();
                break;

            case LEFT:
                initRightImage();
                break;

            // scroll direction wasn't set or valid
            default:
                return;
        }

        currentDragDelta = 0;
        isDragging = true;

        if (dragGestureListener != null) {
            dragGestureListener.onDragStarted();
        }
    }

    private void endDrag() {
        if (!isDragging) {
            return;
        }

        int endX;
        // Chooses where the released drag settles: a full width in the drag direction to complete
        // the switch, or back to 0.
        if (Math.abs(currentDragDelta / getWidth()) > SNAP_THRESHOLD) {

            switch (currentScrollDirection) {
                case RIGHT:
                    endX = getWidth();
                    break;
                case LEFT:
                    endX = -getWidth();
                    break;

                // fail-save
                default:
                    endX = 0;
            }
        } else {
            endX = 0;

            // Clearing the direction makes finishScroll skip the rotation, so a spring-back keeps
            // the current image.
            currentScrollDirection = Direction.NONE;
        }

        // If the scroller is still chasing the finger, its target is redirected. Otherwise a new
        // scroll runs from the current translation: from -600 to an endX of -1080 the delta is
        // -480.
        if (!scroller.isFinished()) {
            scroller.setFinalX(endX);
        } else {
            int deltaX = endX - (int) centerView.getTranslationX();
            scroller.startScroll((int) centerView.getTranslationX(), 0, deltaX, 0);
        }

        isDragging = false;
        currentDragDelta = 0;

        // Settling is handed to computeScroll, which calls finishScroll once the scroller stops.
        isFinishingScroll = true;
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Rotates roles in the settled direction. On RIGHT the old left becomes center, the old center
     * becomes right, and the off-screen right view is reused as the new left with its URI and a
     * NONE index.
     */
    private void finishScroll() {
        // simple exchange/rotation of views, titles and associated data
        switch (currentScrollDirection) {
            case RIGHT:
                SubsamplingScaleImageView swapSubsampling = rightView;
                rightView = centerView;
                centerView = leftView;
                leftView = swapSubsampling;

                String temp = rightUri;
                rightUri = centerUri;
                centerUri = leftUri;
                leftUri = temp;

                // Take three images with center 1. After a swipe right the center is 0 and the
                // right is 1; the reused view still holds image 2, which is the new left (0 - 1
                // wraps to 2), so it is not reloaded.
                rightImageIndex = centerImageIndex;
                centerImageIndex = leftImageIndex;
                leftImageIndex = NONE;
                break;

            case LEFT:
                swapSubsampling = leftView;
                leftView = centerView;
                centerView = rightView;
                rightView = swapSubsampling;

                temp = leftUri;
                leftUri = centerUri;
                centerUri = rightUri;
                rightUri = temp;

                leftImageIndex = centerImageIndex;
                centerImageIndex = rightImageIndex;
                rightImageIndex = NONE;
                break;

            // fail-save
            default:
        }

        // Also runs for NONE, where it only re-centers the views after a spring-back.
        finishImageSwitch();

        // scrolling has finished...
        isFinishingScroll = false;

        if (dragGestureListener != null) {
            dragGestureListener.onDragComplete(centerImageIndex);
        }

        // Resumed after every finished scroll, including drags that never paused it.
        if (imageSwitchController != null) {
            imageSwitchController.resumeImageSwitch();
        }

        if (pageIndicator != null) {
            pageIndicator.invalidate();
        }

        // Cleared last so computeScroll does not call finishScroll again for the same animation.
        isAutoScrolling = false;
    }

    /**
     * Translations are reset before the neighbors load, so a recycled view is already off-screen
     * when its new image is set.
     */
    private void finishImageSwitch() {
        // reset the view translations
        resetViewTranslations(getWidth());

        // preload the (new) neighbor images
        initLeftImage();
        initRightImage();

        currentScrollDirection = Direction.NONE;
    }

    /**
     * The delta is added even when the move is then ignored for a NONE direction.
     */
    private void dragBy(final float dx) {
        currentDragDelta += dx;

        // return before any view is changed!
        if (dx == 0 || currentScrollDirection == Direction.NONE) {
            return;
        }

        // The scroller smooths the motion toward the finger. A running scroll gets a new final X;
        // otherwise a scroll starts from the current translation to the summed delta.
        if (!scroller.isFinished()) {
            scroller.setFinalX((int) currentDragDelta);
        } else {
            int deltaX = (int) currentDragDelta - (int) centerView.getTranslationX();
            scroller.startScroll((int) centerView.getTranslationX(), 0, deltaX, 0);
        }

        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Runs each frame while invalidation is posted. A running zoom comes first, then the scroller;
     * only when both are idle is a settle or auto scroll finished.
     */
    @Override
    public void computeScroll() {
        // While a zoom runs, its state is polled every frame. When it ends, the zoom mode is
        // re-evaluated once.
        if (zoomEnabled && isZoomInProgress) {
            checkZoomInProgress();
            if (!isZoomInProgress) {
                checkZoomStateChanged();
            }

            ViewCompat.postInvalidateOnAnimation(this);
        } else if (scroller.computeScrollOffset()) {
            applyTranslation(scroller.getCurrX());
            ViewCompat.postInvalidateOnAnimation(this);
        } else if ((!isDragging && isFinishingScroll) || isAutoScrolling) {
            // fling/scroll has finished...
            finishScroll();
        }
    }

    /**
     * Keeps the neighbors next to the center: currX -300 with width 1000 gives center -300, right
     * 700 and left -1300.
     */
    private void applyTranslation(final float currX) {
        int width = getWidth();

        centerView.setTranslationX(currX);
        rightView.setTranslationX(currX + width);
        leftView.setTranslationX(currX - width);
    }

    /**
     * zoomToggleListener is non-null here, because this path is reached only while zoomEnabled is
     * true, and setZoomToggleListener ties that flag to a listener.
     */
    private void onZoomStateChanged() {
        if (pageIndicator != null) {
            pageIndicator.setVisibility(isInZoomMode ? GONE : VISIBLE);
        }

        if (isInZoomMode) {
            zoomToggleListener.onZoomModeStarted();
            // Entering zoom clears isAutoScrolling, so computeScroll's last branch is not taken on
            // its account.
            isAutoScrolling = false;
        } else {
            zoomToggleListener.onZoomModeEnded();
        }
    }

    /**
     * Needs all three reflected fields. A zoom counts as running while the view reports pinch
     * zooming or quick scaling, or while its animation has different start and end scales; an
     * animation with equal scales is not counted.
     */
    private void checkZoomInProgress() {
        if (isZoomingField != null && isQuickScalingField != null && animationField != null) {
            try {
                isZoomInProgress = isZoomingField.getBoolean(centerView) || isQuickScalingField.getBoolean(centerView);

                if (!isZoomInProgress) {
                    Object animationObj = animationField.get(centerView);
                    if (animationObj != null) {
                        // a running animation whose start and end scale differ counts as a zoom in progress
                        try {
                            if (scaleStartField == null) {
                                scaleStartField = animationObj.getClass().getDeclaredField("scaleStart");
                                scaleStartField.setAccessible(true);
                            }
                            if (scaleEndField == null) {
                                scaleEndField = animationObj.getClass().getDeclaredField("scaleEnd");
                                scaleEndField.setAccessible(true);
                            }

                            isZoomInProgress = scaleStartField.getFloat(animationObj) != scaleEndField.getFloat(animationObj);
                        } catch (NoSuchFieldException e) {
                            // gracefully handle if the variable was renamed...
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                // gracefully handle if the variable can't be accessed...
            }
        }
    }

    private void checkZoomStateChanged() {
        // Zoom mode means the center scale is above its minimum. The flag flips, and the listener
        // hears of it, only when this differs from the stored mode.
        boolean zoomModeChanged = (centerView.getScale() > centerView.getMinScale()) != isInZoomMode;

        if (zoomModeChanged) {
            isInZoomMode = !isInZoomMode;

            onZoomStateChanged();
        }
    }

    /**
     * The center view sees every event first so its own pinch and pan work. Zoom state is checked
     * next, and then the gesture detector handles swipes and taps.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // pass the event to the zoom/pan implementation (SSIV)
        centerView.onTouchEvent(event);

        if (zoomEnabled) {
            // check whether a zoom operation is still running
            checkZoomInProgress();
            if (isZoomInProgress) {
                ViewCompat.postInvalidateOnAnimation(this);
            } else {
                checkZoomStateChanged();
            }
        }

        boolean consumed = gestureDetector.onTouchEvent(event);

        // The detector reports no drag end, so an unconsumed up or cancel event outside zoom mode
        // releases an active drag.
        if (!consumed && !isInZoomMode) {
            // the detector doesn't report the end of a drag; finish an active drag
            // when the pointer is lifted or the gesture is cancelled
            int action = MotionEventCompat.getActionMasked(event);

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (isDragging) {
                    endDrag();
                    if (isFinishingScroll) {
                        // Claims the event once a settle animation has started.
                        return true;
                    }
                }
            }
        }

        return consumed || super.onTouchEvent(event);
    }

    PlayerOverlay.InputOverride getInputOverride() {
        return inputOverride;
    }

    /**
     * Draws one dot per image in a centered row at the bottom, with the current center index
     * larger and brighter. It reads imageUris and centerImageIndex from the outer view.
     */
    private class PageIndicator extends View {

        private static final int INDICATOR_COLOR = 0xccdddddd;
        private static final int INDICATOR_SELECTED_COLOR = 0xffffffff;

        private static final int INDICATOR_SHADOW_RADIUS_DP = 2;
        private static final int INDICATOR_SELECTED_RADIUS_DP = 7;
        private static final int INDICATOR_RADIUS_DP = 5;
        private static final int INDICATOR_SPACING_DP = 10;

        private final Paint paint;

        private final int indicatorSelectedRadius;
        private final int indicatorRadius;
        private final int indicatorSpacing;
        private final int indicatorShadowRadius;

        private int contentWidth;

        public PageIndicator(Context context) {
            super(context);

            paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            setClickable(false);

            indicatorSelectedRadius = LayoutUtil.toPixel(INDICATOR_SELECTED_RADIUS_DP, this);
            indicatorRadius = LayoutUtil.toPixel(INDICATOR_RADIUS_DP, this);
            indicatorSpacing = LayoutUtil.toPixel(INDICATOR_SPACING_DP, this);
            indicatorShadowRadius = LayoutUtil.toPixel(INDICATOR_SHADOW_RADIUS_DP, this);

            paint.setShadowLayer(indicatorShadowRadius, 0, 0, 0xFF000000);

            // Shadow layers on shapes need software rendering on older hardware-accelerated
            // Android versions, hence the software layer.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // height fits one selected dot plus its shadow;
            // width fits all dots at selected size, the spacers between them and the shadow

            int n = imageUris.size();

            // If the pixel sizes come out as radius 7, spacing 10 and shadow 2, three images need
            // 3*14 + 2*10 + 2*2 = 66 pixels.
            contentWidth =
                (n * indicatorSelectedRadius * 2) + // dots
                ((n - 1) * indicatorSpacing) + // spacers
                (indicatorShadowRadius * 2); // shadow

            setMeasuredDimension(
                getDefaultSize(getPaddingLeft() + getPaddingRight() + contentWidth, widthMeasureSpec),
                getDefaultSize(getPaddingTop() + getPaddingBottom() + (indicatorSelectedRadius + indicatorShadowRadius) * 2, heightMeasureSpec)
            );
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int n = imageUris.size();
            int selected = centerImageIndex;

            // Starts at the first dot's center. With that 66-pixel row on a 100-pixel canvas, cx
            // is 17 + 7 = 24, then 48 and 72, at a pitch of the selected diameter plus spacing.
            int cx = (canvas.getWidth() - contentWidth) / 2 + indicatorSelectedRadius;
            // Dots sit on the bottom edge, raised by the selected radius and the shadow.
            int cy = canvas.getHeight() - indicatorSelectedRadius - indicatorShadowRadius;

            for (int i = 0; i < n; i++) {
                if (selected == i) {
                    paint.setColor(INDICATOR_SELECTED_COLOR);
                    canvas.drawCircle(cx, cy, indicatorSelectedRadius, paint);
                } else {
                    paint.setColor(INDICATOR_COLOR);
                    canvas.drawCircle(cx, cy, indicatorRadius, paint);
                }

                cx += indicatorSelectedRadius * 2 + indicatorSpacing;
            }
        }
    }

    public interface DragGestureListener {

        void onDragStarted();

        void onDragComplete(int currentIndex);

    }

    public interface ZoomToggleListener {

        void onZoomModeStarted();

        void onZoomModeEnded();

    }

}
