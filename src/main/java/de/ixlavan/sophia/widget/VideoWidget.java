/*
 * Video variant of MediaWidget that attaches a VideoSurface as its display when constructed. The
 * shorter constructors pass null attributes and style 0.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.util.AttributeSet;

public class VideoWidget extends MediaWidget {

    public VideoWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        attachDisplay(new VideoSurface(getContext()));
    }

    public VideoWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoWidget(Context context) {
        this(context, null);
    }

    @Override
    public void restore(StatefulContentPlayer.ContentPlayerState state) {
        super.restore(state);

        // A paused restored state also shows the player overlay.
        if (state.isPaused()) {
            getPlayerOverlay().show();
        }
    }

}
