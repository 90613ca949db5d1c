package de.ixlavan.sophia.util;

import android.view.View;

public class LayoutUtil {

    /** Density independent pixels of the view's display in pixels. */
    public static int toPixel(int dp, View view) {
        return Math.round(dp * view.getResources().getDisplayMetrics().density);
    }
}
