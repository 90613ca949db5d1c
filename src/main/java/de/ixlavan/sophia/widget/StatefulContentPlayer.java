/*
 * Adds restore and suspend calls that exchange a ContentPlayerState to media control and disposal.
 * The nested state holds a playback position and a paused flag, writes them to an Android Bundle
 * under two fixed keys and reads them back, and uses isFresh to report whether anything was set
 * since creation or the last reset.
 */
package de.ixlavan.sophia.widget;

import android.os.Bundle;

import de.ixlavan.sophia.common.Disposable;
import de.ixlavan.sophia.player.MediaPlayerController;

public interface StatefulContentPlayer extends MediaPlayerController, Disposable {

    public static class ContentPlayerState {

        private static final String PLAYER_POSITION = "ContentPlayerState.position";
        private static final String PLAYER_PAUSED = "ContentPlayerState.isPaused";

        /**
         * Stays true only until a setter or restoreFrom runs, and reset sets it back. saveTo does
         * not store it.
         */
        private boolean isFresh = true;
        private boolean isPaused = false;
        private int position = 0;


        public ContentPlayerState setPosition(int position) {
            this.position = position;
            this.isFresh = false;
            return this;
        }

        public int getPosition() {
            return position;
        }


        public ContentPlayerState setPaused(boolean paused) {
            this.isPaused = paused;
            this.isFresh = false;
            return this;
        }

        public boolean isPaused() {
            return isPaused;
        }


        public boolean isFresh() {
            return isFresh;
        }

        public void reset() {
            isFresh = true;
            position = 0;
            isPaused = false;
        }


        public void saveTo(Bundle outState) {
            outState.putInt(ContentPlayerState.PLAYER_POSITION, position);
            outState.putBoolean(ContentPlayerState.PLAYER_PAUSED, isPaused);
        }

        /**
         * Missing keys read as the Bundle defaults 0 and false, yet the state still counts as not
         * fresh.
         */
        public void restoreFrom(Bundle savedInstanceState) {
            isFresh = false;
            position = savedInstanceState.getInt(ContentPlayerState.PLAYER_POSITION);
            isPaused = savedInstanceState.getBoolean(ContentPlayerState.PLAYER_PAUSED);
        }

    }

    public void restore(ContentPlayerState state);

    public ContentPlayerState suspend(ContentPlayerState state);

}
