package de.ixlavan.sophia.app;

import android.content.Context;

import de.ixlavan.sophia.R;

public class AppState {

    /** Museum devices run presentations full screen. */
    public static boolean inMuseumMode(Context context) {
        return context.getResources().getBoolean(R.bool.museum_mode);
    }
}
