package de.ixlavan.sophia.player;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import de.ixlavan.sophia.ResumeAppFromBackgroundActivity;

class MediaNotificationAction implements NotificationAction {

    private static final int PENDING_INTENT_FLAGS = PendingIntent.FLAG_IMMUTABLE;
    private static final int REQUEST_CODE = 0;
    private final Context context;
    public MediaNotificationAction(Context context) {
        this.context = context;
    }
    @Override
    public PendingIntent getIntent() {
        Intent intent =new Intent().setClass(context, ResumeAppFromBackgroundActivity.class);
        // Request code and flags are the same for every instance, so each yields an equal
        // PendingIntent that the system may share.
        return PendingIntent.getActivity(context, REQUEST_CODE, intent, PENDING_INTENT_FLAGS);
    }
}
