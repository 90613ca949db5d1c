package de.ixlavan.sophia.widget;

import android.content.Context;
import android.view.SurfaceView;

/**
 * A surface for video that measures itself to the video's aspect ratio inside the given space.
 */
public class VideoSurface extends SurfaceView {

    private int videoWidth;
    private int videoHeight;

    public VideoSurface(Context context) {
        super(context);
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        // Until the video size is known the whole space is used.
        if (videoWidth > 0 && videoHeight > 0) {
            if ((long) videoWidth * height > (long) width * videoHeight) {
                height = (int) ((long) width * videoHeight / videoWidth);
            } else {
                width = (int) ((long) height * videoWidth / videoHeight);
            }
        }
        setMeasuredDimension(width, height);
    }
}
