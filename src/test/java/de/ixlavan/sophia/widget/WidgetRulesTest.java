/*
 * Tests rules of the player widgets on an activity set up before each test, with time moved
 * forward by idling the main looper. It covers how often progress labels refresh, how presentation
 * flags shape the player overlay, the slideshow timer of SingleImageWidget and the snapping of
 * SwipeDisplay. The overlay checks build a real viewer from the sample document, altered where
 * needed by SQL run on its database before any model is read. Each overlay is then reduced to a
 * six-letter code.
 */
package de.ixlavan.sophia.widget;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.SampleContent;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.player.DefaultPlayer;
import de.ixlavan.sophia.presentation.PlaybackStateAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
    }

    /**
     * Advances the main looper's clock by ms and runs the tasks that fall due within that time.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, MILLISECONDS);
    }

    @Test
    public void progressLabelsRefreshOncePerSecondOfDeltas() {
        PlayerOverlay overlay = new PlayerOverlay(activity);
        overlay.setPlayDuration(60000);
        PlayerOverlayProgressUpdater updater = new PlayerOverlayProgressUpdater(overlay);
        TextView elapsed = overlay.findViewById(R.id.time_elapsed);
        String[] labels = new String[5];
        // Each pair is a position and a second value added to a running sum. The expected labels
        // fit a refresh each time the sum reaches 1000, with the rest kept: 400, 800, 1200
        // (refresh to 00:07, 200 kept), 900, 1000 (refresh to 00:09).
        int[][] calls = {{5000, 400}, {6000, 400}, {7000, 400}, {8000, 700}, {9000, 100}};
        for (int i = 0; i < calls.length; i++) {
            updater.onProgress(calls[i][0], calls[i][1]);
            ShadowLooper.idleMainLooper();
            labels[i] = elapsed.getText().toString();
        }
        assertEquals("[00:00, 00:00, 00:07, 00:07, 00:09]", Arrays.toString(labels));
        // The seek bar ends at the last position given.
        assertEquals(9000, ((SeekBar) overlay.findViewById(R.id.seek_bar)).getProgress());
    }

    private static String visibility(PlayerOverlay overlay, int id) {
        return "VIG".charAt(Arrays.asList(View.VISIBLE, View.INVISIBLE, View.GONE).indexOf(overlay.findViewById(id).getVisibility())) + "";
    }

    /** volume, controls, buttons, seek controls visibility; seek bar Enabled/Disabled; follow-up Popup/Simple/none. */
    private String overlayOf(Document document, int id) throws Exception {
        PlayerOverlay overlay = overlay(document, id);
        return visibility(overlay, R.id.volume_controls) + visibility(overlay, R.id.player_controls)
                + visibility(overlay, R.id.player_buttons) + visibility(overlay, R.id.seek_controls)
                + (overlay.findViewById(R.id.seek_bar).isEnabled() ? "E" : "D")
                + (overlay.findViewById(R.id.followup_preview_name) != null ? "P" : overlay.findViewById(R.id.followup_play_button) != null ? "S" : "-");
    }

    private PlayerOverlay overlay(Document document, int id) throws Exception {
        SACOPresentation presentation = document.findFirst(SACOPresentation.class, "id", id);
        // The cast holds only for presentations whose content player is a MediaWidget.
        PresentableViewer<?> viewer = PresentableViewer.createViewer(activity, presentation.getPresentable(),
                new PlaybackStateAdapter(activity, SampleContent.DOCUMENT, "test"), new DefaultPlayer(activity, new MediaPlayer()));
        return ((MediaWidget) viewer.getContentPlayer()).getPlayerOverlay();
    }

    /** Installs the sample and runs the statements on its database before any model is read. */
    private static Document sampleWith(String... statements) throws Exception {
        Document document = SampleContent.install(1000);
        // Writes straight to the document's database file, so the statements' effect shows in
        // every model read afterwards.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(document.getPath(Document.DATABASE_FILE).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (String statement : statements) {
            database.execSQL(statement);
        }
        database.close();
        return document;
    }

    @Test
    public void overlayConfigFollowsPresentationFlags() throws Exception {
        Document document = sampleWith("UPDATE sacoentity SET enableui = 0 WHERE id IN (10, 12)",
                "UPDATE sacoentity SET showprogress = 0, autostart = 0, autodismiss = 1 WHERE id = 12");
        // Read 11's code as volume and controls INVISIBLE, buttons and seek controls VISIBLE, seek
        // bar enabled and popup follow-up.
        assertEquals("IIVVEP", overlayOf(document, 11)); // UI, progress, successor
        assertEquals("IIVGES", overlayOf(document, 13)); // UI without progress, no successor
        assertEquals("GIGVD-", overlayOf(document, 10)); // progress without UI, autoStart and autoDismiss
        assertEquals("GGVVES", overlayOf(document, 12)); // neither UI nor progress, autoDismiss only
    }

    @Test
    public void followUpIsNoneWhenTheNextExhibitOrContainerIsEmpty() throws Exception {
        // Detaches entity 12 from its parent and unlinks presentation 11 from its exhibit. It then
        // inserts container 4 and exhibit 5 under parent 1 without linking anything to them.
        Document document = sampleWith("UPDATE sacoentity SET sacoentity__sacocontainer_parent_id = NULL WHERE id = 12",
                "DELETE FROM sacoexhibit__sacostandardpresentation WHERE sacostandardpresentation_id = 11",
                "INSERT INTO sacoentity (id, type, position, sacoentity__sacocontainer_parent_id) VALUES (4, 'SACOExhibitContainer', 4, 1), (5, 'SACOExhibit', 1, 1)");
        assertTrue(overlayOf(document, 11).endsWith("S")); // alone in room 1, the next room is empty
        assertTrue(overlayOf(document, 12).endsWith("S")); // the vase's only one, the next exhibit has none
    }

    @Test
    public void tappedPlayButtonShowsPauseWhilePreparing() throws Exception {
        // Uses a freshly installed sample, and a click on play switches the label to the pause
        // icon at once.
        TextView play = overlay(SampleContent.install(1000), 11).findViewById(R.id.play_button);
        play.performClick();
        assertEquals(activity.getString(R.string.icon_pause), play.getText().toString());
    }

    private SingleImageWidget slideshow(float seconds, int images, int loops) {
        SingleImageWidget widget = new SingleImageWidget(activity);
        // Takes the first images of four names with the given seconds and loop count; the
        // remaining flags are the same for every slideshow here.
        widget.configure(new SingleImageWidget.Config(null, Arrays.asList("a", "b", "c", "d").subList(0, images),
                true, seconds, loops, false, false, false));
        widget.play();
        return widget;
    }

    private static int index(SingleImageWidget widget) {
        return ReflectionHelpers.getField(widget, "currentImageIndex");
    }

    private static String indices(SingleImageWidget widget, int... steps) {
        StringBuilder seen = new StringBuilder();
        for (int step : steps) {
            idle(step);
            // Reads the private current index by reflection after each idle, appending one digit
            // per step.
            seen.append((int) ReflectionHelpers.getField(widget, "currentImageIndex"));
        }
        return seen.toString();
    }

    /**
     * At 6.9 s the show is at 0 after 1999 ms, 1 at 2000, 2 at 4000 and 0 at 6000, and it is still
     * 0 at 10000, so it has stopped. At 0.5 s the switches at 333, 666, 999, 1332 and 1665 ms give
     * 1, 2, 0, 1, 2, so it keeps looping.
     */
    @Test
    public void slideshowSplitsWholeSecondsOverImagesAndStopsAfterLoopCount() {
        // 6.9 s -> 6 s over 3 images: 2000 ms each; one loop ends on the wrap
        assertEquals("01200", indices(slideshow(6.9f, 3, 1), 1999, 1, 2000, 2000, 4000));
        // 0.5 s -> at least 1 s over 3 images: 333 ms each; loop count 0 goes on
        assertEquals("012012", indices(slideshow(0.5f, 3, 0), 332, 1, 333, 333, 333, 333));
    }

    @Test
    public void resumedSlideshowContinuesTheSlidesTimer() {
        // 4 s over 2 images: 2000 ms each; paused 1500 ms in, 500 ms are left after the pause
        SingleImageWidget widget = slideshow(4f, 2, 0);
        widget.setPlayer(new DefaultPlayer(activity, new MediaPlayer()));
        idle(1500);
        widget.pause();
        idle(3000);
        widget.play();
        // The index stays 0 for 499 ms after play and turns 1 at 500 ms, so the 3000 ms of the
        // pause don't count toward the slide.
        assertEquals("01", indices(widget, 499, 1));
    }

    private static void touch(SwipeDisplay display, float... xs) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            // The first point is the down event, the last is the up event and the rest are moves,
            // sent 10 ms apart at y 100.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            display.onTouchEvent(MotionEvent.obtain(down, down + i * 10, action, xs[i], 100, 0));
        }
        // Four rounds of 300 ms, each followed by computeScroll, let the snap scroll run before
        // the next gesture starts.
        for (int i = 0; i < 4; i++) {
            idle(300);
            display.computeScroll();
        }
    }

    @Test
    public void swipeWrapsTheIndexAndSnapsPastHalfTheWidth() {
        SwipeDisplay display = new SwipeDisplay(activity, Arrays.asList("a", "b", "c"), 2f);
        // A 1000 px width puts the snap threshold, half the width, at 500 px.
        display.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        display.layout(0, 0, 1000, 500);
        List<Integer> landed = new ArrayList<>();
        display.setDragGestureListener(new SwipeDisplay.DragGestureListener() {
            @Override
            public void onDragStarted() {
            }

            @Override
            public void onDragComplete(int index) {
                landed.add(index);
            }
        });
        touch(display, 200, 300, 500, 800, 800);  // right by 600: the previous image, wrapped
        touch(display, 800, 700, 500, 500);       // left by 300: back to the same one
        touch(display, 800, 700, 500, 200, 200);  // left by 600: the next one, wrapped
        // Starting from 0, 600 px right lands on 2, 300 px left stays on 2, and 600 px left from 2
        // wraps to 0.
        assertEquals(Arrays.asList(2, 2, 0), landed);
    }
}
