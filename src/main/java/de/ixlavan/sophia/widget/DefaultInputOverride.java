package de.ixlavan.sophia.widget;

import android.view.MotionEvent;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

/**
 * Hands the touches of a hidden overlay to the image, so it can be zoomed and panned.
 */
public class DefaultInputOverride extends PlayerOverlay.InputOverride {

    private final SubsamplingScaleImageView imageView;

    public DefaultInputOverride(SubsamplingScaleImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    void onToggleOverlay(boolean newVisibility) {
        // The image looks the same with or without the overlay.
    }

    @Override
    boolean onTouchEvent(MotionEvent event) {
        return imageView.onTouchEvent(event);
    }
}
