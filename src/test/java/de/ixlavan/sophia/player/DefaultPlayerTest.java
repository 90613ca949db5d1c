/*
 * Tests DefaultPlayer wrapped around a MediaPlayer that Robolectric shadows, with every data
 * source reporting 10000 ms of media. setUp records each new state the player announces, so tests
 * can check the exact sequence of notifications. Commands given before preparation must wait and
 * be applied once the media player is prepared. Errors must leave the player refusing commands.
 * The last test drives DefaultMediaProgressUpdater through supplied states and positions and
 * checks which position changes it reports.
 */
package de.ixlavan.sophia.player;

import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DefaultPlayerTest {

    private static final Uri SOURCE = Uri.parse("file:///media/audio.wav");

    private MediaPlayer mediaPlayer;
    private DefaultPlayer player;
    private final List<PlayerState> states = new ArrayList<>();

    @Before
    public void setUp() {
        // MediaInfo takes the duration and a preparation delay; a delay of 0 lets preparation
        // finish as soon as the main looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        mediaPlayer = new MediaPlayer();
        player = new DefaultPlayer(RuntimeEnvironment.getApplication(), mediaPlayer);
        // The listener gets the new and the previous state; only the new one is recorded.
        player.addPlayerStateListener((state, previous) -> states.add(state));
    }

    @Test
    public void playBeforePreparedStartsOncePreparedWithThePendingSeek() {
        player.setMediaSource(SOURCE);
        player.getController().play();
        player.getController().seekTo(3000);
        // Preparation is asynchronous, so the shadow is still PREPARING and the player still
        // STOPPED. The position already reads 3000 because the player reports the pending seek.
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(mediaPlayer).getState());
        assertEquals(PlayerState.STOPPED, player.getPlayerState());
        assertEquals(3000, player.getCurrentPosition());

        // Idling the main looper completes preparation. The player then applies the pending seek
        // and starts, so the raw position is 3000 and exactly one PLAYING notification follows.
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer).getState());
        assertEquals(3000, shadowOf(mediaPlayer).getCurrentPositionRaw());
        assertEquals(Arrays.asList(PlayerState.PLAYING), states);
    }

    @Test
    public void newSourceAfterStopIsPlayed() {
        player.setMediaSource(SOURCE);
        player.getController().play();
        ShadowLooper.idleMainLooper();
        // After stop, a new source must replace the old data source and play. The shadow's data
        // source is compared with the one built from the new Uri.
        player.getController().stop();
        Uri other = Uri.parse("file:///media/other.wav");
        player.setMediaSource(other);
        player.getController().play();
        ShadowLooper.idleMainLooper();
        assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), other), shadowOf(mediaPlayer).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer).getState());
    }

    @Test
    public void errorsMoveToErrorStateWhereCommandsAreRefused() throws Exception {
        // Playing with no source set moves straight to ERROR without throwing.
        player.getController().play();  // no source
        assertEquals(PlayerState.ERROR, player.getPlayerState());

        // addException makes setting this data source throw IOException, so play ends in ERROR
        // before any preparation.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), SOURCE), new IOException("unreadable"));
        DefaultPlayer unreadable = new DefaultPlayer(RuntimeEnvironment.getApplication(), new MediaPlayer());
        unreadable.setMediaSource(SOURCE);
        unreadable.getController().play();
        assertEquals(PlayerState.ERROR, unreadable.getPlayerState());

        // The assignment replaces the field, so the shadowOf call below reaches this new media
        // player.
        DefaultPlayer failing = new DefaultPlayer(RuntimeEnvironment.getApplication(), mediaPlayer = new MediaPlayer());
        failing.setMediaSource(Uri.parse("file:///media/other.wav"));
        failing.getController().play();
        ShadowLooper.idleMainLooper();
        // An error reported while playing moves the player to ERROR. Unlike the fresh player
        // above, a play command now throws IllegalStateException.
        shadowOf(mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(PlayerState.ERROR, failing.getPlayerState());
        try {
            failing.getController().play();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void progressUpdaterReportsChangedPositionsWithDeltas() throws Exception {
        // The state supplier hands out five states, and the test supplies three positions against
        // the three STARTED states. The latch opens when the last state, STOPPED, is taken.
        // Expected reports: 1200 with delta 1200 from 0, nothing for the unchanged 1200, then 1700
        // with delta 500.
        Iterator<MediaPlayerState> stateSequence = Arrays.asList(MediaPlayerState.STARTED, MediaPlayerState.PAUSED,
                MediaPlayerState.STARTED, MediaPlayerState.STARTED, MediaPlayerState.STOPPED).iterator();
        Iterator<Integer> positions = Arrays.asList(1200, 1200, 1700).iterator();
        CountDownLatch done = new CountDownLatch(1);
        DefaultMediaProgressUpdater updater = new DefaultMediaProgressUpdater(() -> {
            MediaPlayerState state = stateSequence.next();
            if (!stateSequence.hasNext()) {
                done.countDown();
            }
            return state;
        }, positions::next);
        List<String> reported = new ArrayList<>();
        updater.setListener((millis, delta) -> reported.add(millis + "+" + delta));
        updater.startProgressUpdates();
        // Waits up to 5 s for the updater to take the last state; the main looper is never idled
        // here.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("1200+1200", "1700+500"), reported);
    }
}
