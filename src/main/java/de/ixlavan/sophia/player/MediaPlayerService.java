package de.ixlavan.sophia.player;

/**
 * Interface for a service based MediaPlayer
 */
 public interface MediaPlayerService {
    String PLAYBACK_NOTIFICATION_CHANNEL_ID = "playback notification";
    /**
     * Posting again with this id replaces the shown notification.
     */
    int PLAYBACK_NOTIFICATION_ID = 1;


    Player getPlayer(PlayerOwner playerOwner);


}
