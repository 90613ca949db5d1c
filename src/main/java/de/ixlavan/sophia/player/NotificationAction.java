/*
 * Supplies the PendingIntent for a notification action; implementations decide the target.
 */
package de.ixlavan.sophia.player;

import android.app.PendingIntent;

interface NotificationAction {

     PendingIntent getIntent();
}
