/*
 * Robolectric tests for the presentation screens: playback controls, completion and its follow-up,
 * cancelling, errors, routing and the background notification. The sample is installed with media
 * of DURATION milliseconds, so idling the main looper that long plays a presentation to its end.
 * Every MediaPlayer the code creates is recorded through a create listener, and mediaState reads
 * the newest one. Results are checked on the finishing activity's result intent, and events on the
 * statistics file, which holds one tab-separated line per event.
 */
package de.ixlavan.sophia;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.model.SACOExhibit;
import de.ixlavan.sophia.model.SACOGuidingPresentation;
import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.player.DefaultMediaPlayerService;
import de.ixlavan.sophia.presentation.PresentationInfo;
import de.ixlavan.sophia.presentation.PresentationState;
import de.ixlavan.sophia.presentation.StatisticsCollector;
import de.ixlavan.sophia.stubs.AndroidHost;
import de.ixlavan.sophia.util.RoutingUtils;
import de.ixlavan.sophia.view.media.TranscriptionView;
import de.ixlavan.sophia.widget.MediaWidget;
import de.ixlavan.sophia.widget.PlayerOverlay;
import de.ixlavan.sophia.widget.SingleImageWidget;
import de.ixlavan.sophia.widget.SwipeDisplay;
import de.ixlavan.sophia.widget.VideoWidget;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PresentationActivityTest {

    /**
     * Media length given to the sample install, in milliseconds.
     */
    private static final int DURATION = 10000;

    private Document document;
    /**
     * Shadows of every player created in a test, in creation order; the last one is in use.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        document = SampleContent.install(DURATION);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /**
     * Finds the presentation with the given id in the installed document and passes it as a
     * PresentationInfo bundle.
     */
    private Intent intent(Class<? extends Activity> screen, int id) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(SOPHiABaseActivity.EXTRA_DOCUMENT_IDENTIFIER, SampleContent.DOCUMENT.getBundle())
                .putExtra(BasePresentationActivity.PRESENTATION_INFO,
                        new PresentationInfo(document.findFirst(SACOPresentation.class, "id", id)).getBundle());
    }

    /**
     * Sets the screen up to resumed and runs its posted work, so playback has started on return.
     */
    private static <A extends Activity> ActivityController<A> open(Class<A> screen, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static MediaWidget widget(Activity activity) {
        return (MediaWidget) ((BasePresentationActivity) activity).getPresentableViewer().getContentPlayer();
    }

    /**
     * Reads the newest player, since earlier ones may belong to presentations already left.
     */
    private ShadowMediaPlayer.State mediaState() {
        return players.get(players.size() - 1).getState();
    }

    /**
     * Checks that the screen finished with the given code and that its returned PresentationInfo
     * carries the given state.
     */
    private static void assertResult(Activity activity, int code, PresentationState state) {
        assertTrue(activity.isFinishing());
        assertEquals(code, shadowOf(activity).getResultCode());
        assertEquals(state, PresentationInfo.fromBundle(shadowOf(activity).getResultIntent()
                .getBundleExtra(BasePresentationActivity.PRESENTATION_INFO)).state);
    }

    /**
     * Reads the whole statistics file from the app's files directory.
     */
    private static String statistics() throws Exception {
        return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(),
                StatisticsCollector.STATISTICS_FILE).toPath()));
    }

    @Test
    public void videoPlaysWithOverlayControlsAndCompletesWithPopupFollowUp() throws Exception {
        // Presentation 11 is a video; it starts playing at once and hides the follow-up button
        // until the end.
        Activity activity = open(StandardPresentationActivity.class, intent(StandardPresentationActivity.class, 11)).get();
        MediaWidget widget = widget(activity);
        PlayerOverlay overlay = widget.getPlayerOverlay();
        assertTrue(widget instanceof VideoWidget);
        assertSame(widget, overlay.getParent());
        assertEquals(ShadowMediaPlayer.State.STARTED, mediaState());
        assertFalse(overlay.findViewById(R.id.followup_play_button).isShown());

        // The play button toggles between pause and start.
        overlay.findViewById(R.id.play_button).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, mediaState());
        overlay.findViewById(R.id.play_button).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, mediaState());

        SeekBar seekBar = overlay.findViewById(R.id.seek_bar);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
        AudioManager audioManager = activity.getSystemService(AudioManager.class);
        // Dragging the seek bar pauses and mutes the music stream. The position moves only after
        // the main looper runs, and releasing the bar resumes and unmutes.
        seek.onStartTrackingTouch(seekBar);
        assertEquals(ShadowMediaPlayer.State.PAUSED, mediaState());
        assertTrue(audioManager.isStreamMute(AudioManager.STREAM_MUSIC));
        seek.onProgressChanged(seekBar, 4000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(4000, players.get(players.size() - 1).getCurrentPositionRaw());
        seek.onStopTrackingTouch(seekBar);
        assertEquals(ShadowMediaPlayer.State.STARTED, mediaState());
        assertFalse(audioManager.isStreamMute(AudioManager.STREAM_MUSIC));

        SeekBar volumeBar = overlay.findViewById(R.id.volume_control);
        // The volume bar sets the music stream in proportion: a third of the bar gives the rounded
        // third of the stream maximum, e.g. 5 of 15.
        shadowOf(volumeBar).getOnSeekBarChangeListener().onProgressChanged(volumeBar, volumeBar.getMax() / 3, true);
        assertEquals(AudioManager.STREAM_MUSIC, players.get(players.size() - 1).getTheAudioStreamType());
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(Math.round(max / 3.0), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Running out the duration completes the video: the follow-up preview names the next item,
        // the screen returns COMPLETE and the statistics record it.
        ShadowLooper.idleMainLooper(DURATION, MILLISECONDS);
        assertEquals("Vase", ((TextView) overlay.findViewById(R.id.followup_preview_name)).getText().toString());
        assertTrue(overlay.findViewById(R.id.followup_play_button).isShown());
        assertResult(activity, Activity.RESULT_OK, PresentationState.COMPLETE);
        assertTrue(statistics().contains("\tcomplete\n"));
    }

    @Test
    public void slideshowCompletesWithSimpleFollowUp() throws Exception {
        // Presentation 12 is a slideshow whose images swipe inside a SingleImageWidget while its
        // audio plays.
        Activity activity = open(StandardPresentationActivity.class, intent(StandardPresentationActivity.class, 12)).get();
        SingleImageWidget widget = (SingleImageWidget) widget(activity);
        assertTrue(widget.getChildAt(0) instanceof SwipeDisplay);
        assertSame(widget, widget.getPlayerOverlay().getParent());
        assertEquals(ShadowMediaPlayer.State.STARTED, mediaState());
        ShadowLooper.idleMainLooper(DURATION, MILLISECONDS);
        View play = widget.getPlayerOverlay().findViewById(R.id.followup_play_button);
        // The simple follow-up has a play button but no preview name.
        assertNull(widget.getPlayerOverlay().findViewById(R.id.followup_preview_name));
        assertTrue(play.isShown());
        assertResult(activity, Activity.RESULT_OK, PresentationState.COMPLETE);
    }

    @Test
    public void followUpPlayButtonSkips() throws Exception {
        Activity activity = open(StandardPresentationActivity.class, intent(StandardPresentationActivity.class, 12)).get();
        // Tapping follow-up play before the end counts as skipped.
        widget(activity).getPlayerOverlay().findViewById(R.id.followup_play_button).performClick();
        assertResult(activity, Activity.RESULT_OK, PresentationState.SKIPPED);
        assertTrue(statistics().contains("\tskipped\n"));
    }

    @Test
    public void backCancels() throws Exception {
        ActivityController<StandardPresentationActivity> controller = open(StandardPresentationActivity.class, intent(StandardPresentationActivity.class, 11));
        // Back cancels with the matching state and statistics line.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertResult(controller.get(), Activity.RESULT_CANCELED, PresentationState.CANCELED);
        assertTrue(statistics().contains("\tcanceled\n"));

        // before the content service connected
        StandardPresentationActivity early = Robolectric.buildActivity(StandardPresentationActivity.class, intent(StandardPresentationActivity.class, 11)).create().get();
        early.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertResult(early, Activity.RESULT_CANCELED, PresentationState.CANCELED);
    }

    @Test
    public void missingMediaFileReportsAssetMissing() throws Exception {
        // With its video file gone, presentation 11 builds no viewer and records asset missing
        // with 301 in the statistics.
        assertTrue(document.getPath("media/video.mp4").delete());
        Activity activity = open(StandardPresentationActivity.class, intent(StandardPresentationActivity.class, 11)).get();
        assertNull(((BasePresentationActivity) activity).getPresentableViewer());
        assertTrue(statistics().contains("\t301\tasset missing\n"));
    }

    @Test
    public void noPresentationFinishesWithError() {
        // An intent with a document but no presentation ends in ERROR during create; destroying
        // and idling then lets teardown run.
        ActivityController<StandardPresentationActivity> controller = Robolectric.buildActivity(StandardPresentationActivity.class,
                new Intent().putExtra(SOPHiABaseActivity.EXTRA_DOCUMENT_IDENTIFIER, SampleContent.DOCUMENT.getBundle())).create();
        assertResult(controller.get(), Activity.RESULT_CANCELED, PresentationState.ERROR);
        controller.destroy();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void guidingIntroAndAdditionalPresentationOpenWithOverlay() {
        // The intro is opened through createIntroIntent rather than the plain intent helper.
        SACOGuidingPresentation intro = document.findFirst(SACOGuidingPresentation.class, "id", 10);
        Activity guiding = open(GuidingPresentationActivity.class,
                GuidingPresentationActivity.createIntroIntent(RuntimeEnvironment.getApplication(), intro, SampleContent.DOCUMENT)).get();
        Activity additional = open(AdditionalPresentationActivity.class, intent(AdditionalPresentationActivity.class, 13)).get();
        for (Activity activity : new Activity[] {guiding, additional}) {
            MediaWidget widget = widget(activity);
            assertTrue(widget instanceof TranscriptionView);
            assertSame(widget, widget.getPlayerOverlay().getParent());
            assertFalse(activity.isFinishing());
        }
        // Only the additional presentation offers a follow-up play button.
        assertNull(widget(guiding).getPlayerOverlay().findViewById(R.id.followup_play_button));
        assertNotNull(widget(additional).getPlayerOverlay().findViewById(R.id.followup_play_button));
    }

    @Test
    public void routingPicksTheScreenByTypeAndExhibitPlaysItsFirstPresentation() {
        // A plain activity serves as the source, so each intent the routing starts can be read off
        // it.
        Activity from = Robolectric.setupActivity(Activity.class);
        Class<?>[] screens = {GuidingPresentationActivity.class, StandardPresentationActivity.class, AdditionalPresentationActivity.class};
        int[] ids = {10, 11, 13};
        for (int i = 0; i < ids.length; i++) {
            RoutingUtils.displayPresentation(from, SampleContent.DOCUMENT, document.findFirst(SACOPresentation.class, "id", ids[i]));
            Intent started = shadowOf(from).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals(ids[i], PresentationInfo.fromBundle(started.getBundleExtra(BasePresentationActivity.PRESENTATION_INFO)).id);
        }
        // Exhibit 3 opens the standard screen, which plays its first presentation, the video.
        RoutingUtils.displayExhibit(from, SampleContent.DOCUMENT, document.findFirst(SACOExhibit.class, "id", 3));
        Activity exhibit = open(StandardPresentationActivity.class, shadowOf(from).getNextStartedActivity()).get();
        assertTrue(widget(exhibit) instanceof VideoWidget);
        assertEquals(ShadowMediaPlayer.State.STARTED, mediaState());
    }

    @Test
    public void stoppedWhilePlayingShowsNotificationThatResumesTheApp() {
        ActivityController<StandardPresentationActivity> controller = open(StandardPresentationActivity.class, intent(StandardPresentationActivity.class, 11));
        DefaultMediaPlayerService service = AndroidHost.getService(DefaultMediaPlayerService.class);
        // Stopping the screen while it plays moves the player service to the foreground with a
        // notification naming the presentation, and playback continues.
        controller.pause().stop();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Film", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Die Vase im Film", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
        assertEquals(ShadowMediaPlayer.State.STARTED, mediaState());

        // Starting the screen again takes the service out of the foreground and removes the
        // notification.
        controller.start();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());

        // The notification's immutable pending intent resumes the app through a screen that
        // finishes at once and opens the launcher.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        Intent resume = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ResumeAppFromBackgroundActivity.class.getName(), resume.getComponent().getClassName());
        Activity resumed = Robolectric.buildActivity(ResumeAppFromBackgroundActivity.class, resume).setup().get();
        assertTrue(resumed.isFinishing());
        assertEquals(DocumentManagementActivity.class.getName(), shadowOf(resumed).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void statisticsRecordTimeContentPresentationAndEvent() throws Exception {
        Activity activity = open(StandardPresentationActivity.class, intent(StandardPresentationActivity.class, 12)).get();
        // A player error ends the slideshow with ERROR. The statistics then hold exactly a started
        // and an error line, each with a time, "1/1" and 302.
        players.get(players.size() - 1).invokeErrorListener(1, 0);
        assertResult(activity, Activity.RESULT_CANCELED, PresentationState.ERROR);
        assertTrue(statistics().matches("\\d+\t1/1\t302\tstarted\n\\d+\t1/1\t302\terror\n"));
    }
}
