/*
 * Android bound service that holds one Player, gives it to one PlayerOwner at a time, and shows a
 * foreground playback notification while media is playing or paused and the app is not visible.
 * getPlayer creates a DefaultPlayer around a fresh MediaPlayer when none exists and subscribes
 * stateListener to it. A STOPPED, PLAYBACK_COMPLETE or ERROR state detaches the owner, disposes
 * the player and removes the notification. The owner's lifecycle observer reports foreground and
 * background moves, which remove or show the notification.
 */
package de.ixlavan.sophia.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.service.LocalServiceBinder;

import timber.log.Timber;

public class DefaultMediaPlayerService extends Service implements MediaPlayerService {

    private static final int NOTIFICATION_ID = 1;

    private Player player;
    private PlayerOwner playerOwner;

    private NotificationAction notificationAction;
    /**
     * Kept in a field so that exactly this listener instance can be removed again in
     * releaseMediaPlayer.
     */
    private final PlayerStateListener stateListener = (newState, oldState) -> handlePlayerStateChanged(newState);

    private final LocalServiceBinder<MediaPlayerService> binder = new LocalServiceBinder<>(this);
    /**
     * One observer is reused for every owner: it is added in setPlayerOwner and removed in
     * removePlayerOwner.
     */
    private PlayerOwnerLifecycleObserver lifecycleObserver = new PlayerOwnerLifecycleObserver(
        () -> handleAppMovedToForeground(),
        () -> handleAppMovedToBackground());


    @Override
    public void onCreate() {
        super.onCreate();
        notificationAction = new MediaNotificationAction(getApplicationContext());
        // The playback notification is posted on this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                PLAYBACK_NOTIFICATION_CHANNEL_ID, getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The owner is detached before the player is disposed, matching the order used in
        // handlePlaybackFinished.
        removePlayerOwner();
        releaseMediaPlayer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public Player getPlayer(PlayerOwner owner) {
        if (player == null) {
            player = createPlayer();
        }
        setPlayerOwner(owner);
        return player;
    }

    private void setPlayerOwner(PlayerOwner playerOwner) {
        if (this.playerOwner != null) {
            Timber.e("The player already has an owner");
            // The old owner's lifecycle observer is removed so its foreground and background
            // changes stop reaching this service.
            removePlayerOwner();
        }
        this.playerOwner = playerOwner;
        this.playerOwner.getLifecycle().addObserver(lifecycleObserver);
    }

    private Player createPlayer() {
        Timber.d("Create the media player");
        Player player = new DefaultPlayer(getApplicationContext(), createMediaPlayer());
        player.addPlayerStateListener(stateListener);
        return player;
    }

    private MediaPlayer createMediaPlayer() {
        MediaPlayer player = new MediaPlayer();
        // The resource flag chooses the audio route: true gives STREAM_VOICE_CALL (earpiece) and
        // false gives STREAM_MUSIC.
        player.setAudioStreamType(
            getResources().getBoolean(R.bool.use_earpiece_for_audio) ?
            AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
        return player;
    }

    private void handlePlayerStateChanged(PlayerState state) {
        Timber.d("Handling player state %s", state);
        // Only the new state is used, and any state not listed here is ignored.
        switch (state) {
            case STOPPED:
            case PLAYBACK_COMPLETE:
            case ERROR:
                handlePlaybackFinished();
                break;

            case PLAYING:
                handlePlaybackInProgress(false);
                break;

            case PAUSED:
                handlePlaybackInProgress(true);
                break;
        }
    }

    private void handlePlaybackFinished() {
        Timber.d("Playback finished");
        // The player is disposed and set to null here, so the next getPlayer call builds a new
        // one.
        removePlayerOwner();
        releaseMediaPlayer();
        removePlaybackNotification();
    }

    /**
     * Can be called more than once, because the null check makes repeated calls do nothing.
     */
    void removePlayerOwner() {
        if (playerOwner == null) {
            return;
        }
        Timber.d("Removing the owner of the player");
        playerOwner.getLifecycle().removeObserver(lifecycleObserver);
        playerOwner = null;
    }

    private void releaseMediaPlayer() {
        if (player == null) {
            return;
        }

        Timber.d("Releasing the media player");

        // The listener is removed first so this service no longer receives state changes from the
        // disposed player.
        player.removePlayerStateListener(stateListener);
        player.dispose();
        player = null;
    }

    private void handlePlaybackInProgress(boolean paused) {
        Timber.d("Playback in progress (paused=%b)", paused);
        // While the app is visible no notification is posted. If the app later goes to the
        // background, handleAppMovedToBackground posts it.
        if (lifecycleObserver.isAppVisible()) {
            return;
        }
        displayPlaybackNotification();
    }

    /**
     * Reads the title and text from playerOwner, so it needs an owner to be set. Calling
     * startForeground again with the same NOTIFICATION_ID replaces the shown notification, for
     * example when playback goes from playing to paused.
     */
    private void displayPlaybackNotification() {
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), PLAYBACK_NOTIFICATION_CHANNEL_ID)
            .setContentTitle(playerOwner.getMediaInfo().getName())
            .setContentText(playerOwner.getMediaInfo().getDescription())
            .setSmallIcon(R.drawable.tab_icon_headphones_active)
            .setOngoing(true)
            .setContentIntent(notificationAction.getIntent())
            .build();
        this.startForeground(NOTIFICATION_ID, notification);
    }

    private void removePlaybackNotification() {
        // The argument true also removes the notification, not just the foreground status.
        this.stopForeground(true);
    }

    private void handleAppMovedToBackground() {
        if (isPlaybackInProgress()) {
            displayPlaybackNotification();
        }
    }

    /**
     * A paused player counts as in progress, so the notification stays up while playback is
     * paused.
     */
    private boolean isPlaybackInProgress() {
        return player != null &&
            (player.getPlayerState() == PlayerState.PLAYING || player.getPlayerState() == PlayerState.PAUSED);
    }

    private void handleAppMovedToForeground() {
        removePlaybackNotification();
    }
}
