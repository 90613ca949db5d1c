/*
 * Robolectric tests for the screen that shows one container of the installed sample document. Each
 * test installs the sample and may rewrite its database with change before opening. It then opens
 * ContainerViewActivity for a container id and reads the primary access module through its
 * fragment tag and the toggle through the navigation bar's right button. Started screens are
 * popped from the shadow activity one at a time, and started reduces each to its class and target
 * id so routes compare as strings. Container 1 first starts an intro for a result, which openTour
 * answers, while container 2 opens straight to its module.
 */
package de.ixlavan.sophia;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import de.ixlavan.sophia.access.AttachAccessModule;
import de.ixlavan.sophia.access.KeypadAccessModule;
import de.ixlavan.sophia.access.ListAccessModule;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.presentation.PresentationInfo;

import java.lang.reflect.Method;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class ContainerViewActivityTest {

    /**
     * Installed sample; change writes straight into its database file.
     */
    private Document document;

    /**
     * Kept from the latest open so a test can recreate the same activity.
     */
    private ActivityController<ContainerViewActivity> controller;

    @Before
    public void setUp() throws Exception {
        document = SampleContent.install(1000);
    }

    /**
     * Opens the screen for the sample document; a null id leaves the container extra out entirely,
     * which missingContainerIdStops relies on. setup runs the activity to resumed, and idling the
     * main looper then runs the work it posted, so the module is in place on return.
     */
    private ContainerViewActivity open(Integer containerId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerViewActivity.class)
                .putExtra(SOPHiABaseActivity.EXTRA_DOCUMENT_IDENTIFIER, SampleContent.DOCUMENT.getBundle());
        if (containerId != null) {
            // The cast unboxes to int and picks the int overload of putExtra; an Integer would be
            // stored as Serializable, and getIntExtra would not read it.
            intent.putExtra(ContainerViewActivity.EXTRA_KEY_CONTAINER_ID, (int) containerId);
        }
        controller = Robolectric.buildActivity(ContainerViewActivity.class, intent).setup();
        idleMainLooper();
        return controller.get();
    }

    /** Container 1 once its intro was cancelled. */
    private ContainerViewActivity openTour() {
        // Container 1 starts its intro for a result first, and answering it with RESULT_CANCELED
        // still brings up the primary list. Clearing the started queue means started sees only
        // what the test itself triggers.
        ContainerViewActivity activity = open(1);
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idleMainLooper();
        shadow.clearNextStartedActivities();
        return activity;
    }

    /** Changes the installed sample before the models load. */
    private void change(String sql) {
        // Must run before open, since the screen reads the models when it is created.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(document.getPath(Document.DATABASE_FILE).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        database.execSQL(sql);
        database.close();
    }

    private static Fragment module(ContainerViewActivity activity) {
        // Null until the activity has attached a module, as right after container 1 opens with its
        // intro pending.
        return activity.getSupportFragmentManager().findFragmentByTag("primary access module");
    }

    private static TextView toggle(ContainerViewActivity activity) {
        // The right button toggles between primary and secondary module, or shows the battery
        // level when there is no secondary module.
        return (TextView) activity.navigationBar.getRightButton();
    }

    /** The next started screen and the presentation or container it was given. */
    private static String started(Activity activity) {
        // Pops the next started intent, so each call consumes one; call it only after a start is
        // expected.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        int presentation = PresentationInfo.fromBundle(intent.getBundleExtra(BasePresentationActivity.PRESENTATION_INFO)).id;
        // A presentation id below zero means the intent carries a container instead, e.g.
        // ".ContainerViewActivity 2".
        return intent.getComponent().getShortClassName() + " " + (presentation >= 0 ? presentation
                : intent.getIntExtra(ContainerViewActivity.EXTRA_KEY_CONTAINER_ID, -1));
    }

    @Test
    public void introPlaysFirstThenItsResultShowsThePrimaryModule() {
        ContainerViewActivity activity = open(1);
        ShadowActivity.IntentForResult intro = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GuidingPresentationActivity.class.getName(), intro.intent.getComponent().getClassName());
        // The intro is presentation 10, and no module exists until its result arrives.
        assertEquals(10, PresentationInfo.fromBundle(intro.intent.getBundleExtra(BasePresentationActivity.PRESENTATION_INFO)).id);
        assertNull(module(activity));

        shadowOf(activity).receiveResult(intro.intent, Activity.RESULT_OK, null);
        idleMainLooper();
        assertTrue(module(activity) instanceof ListAccessModule);
    }

    @Test
    public void listShowsChildrenInOrderAndRoutesEachType() {
        ContainerViewActivity activity = openTour();
        ListView list = (ListView) module(activity).getView();
        // Children in display order, each paired with the screen and id its click must open: a
        // standard presentation, an additional presentation and a nested container.
        String[] names = {"Vase", "Zusatz", "Raum 1"};
        String[] routes = {".StandardPresentationActivity 11", ".AdditionalPresentationActivity 13", ".ContainerViewActivity 2"};
        assertEquals(names.length, list.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], list.getAdapter().getItem(i));
            // Each click starts exactly one screen, which started pops before the next click.
            list.performItemClick(null, i, i);
            assertEquals(routes[i], started(activity));
        }
    }

    @Test
    public void keypadRoutesTypedIdentifierAndClearsUnknownNumber() {
        // Container 2 opens straight to the keypad, with no intro.
        ContainerViewActivity activity = open(2);
        ViewGroup layout = (ViewGroup) module(activity).getView();
        // The keypad layout keeps the typed number at child 0 and the key grid at child 1.
        TextView input = (TextView) layout.getChildAt(0);
        ViewGroup keys = (ViewGroup) layout.getChildAt(1);
        for (int key : new int[] {3, 10, 10, 11}) { // 4 0 0 OK
            keys.getChildAt(key).performClick();
        }
        // Typing 400 selects the entity that opens additional presentation 13.
        assertEquals(".AdditionalPresentationActivity 13", started(activity));

        // A number no entity has gives a toast, empties the input and starts nothing.
        keys.getChildAt(8).performClick(); // 9
        keys.getChildAt(11).performClick();
        assertEquals("Die Nummer 9 gibt es nicht.", ShadowToast.getTextOfLatestToast());
        assertEquals("", input.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void exhibitWithoutPresentationShowsMessage() {
        // Removing every exhibit-presentation link leaves the first list item, "Vase", with
        // nothing to play.
        change("DELETE FROM sacoexhibit__sacostandardpresentation");
        ContainerViewActivity activity = openTour();
        ((ListView) module(activity).getView()).performItemClick(null, 0, 0);
        assertEquals("Zu diesem Exponat gibt es keine Präsentation.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void toggleSwitchesToSecondaryAndBackShowingWhereTheNextTapLeads() {
        ContainerViewActivity activity = openTour();
        // The toggle names the module the next tap switches to, not the one shown.
        assertEquals(View.VISIBLE, toggle(activity).getVisibility());
        assertEquals("Nummer", toggle(activity).getText().toString());

        toggle(activity).performClick();
        idleMainLooper();
        assertTrue(module(activity) instanceof KeypadAccessModule);
        assertEquals("Liste", toggle(activity).getText().toString());

        toggle(activity).performClick();
        idleMainLooper();
        assertTrue(module(activity) instanceof ListAccessModule);
        assertEquals("Nummer", toggle(activity).getText().toString());

        // The left button closes the screen.
        activity.navigationBar.getLeftButton().performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedScreenStillTogglesBack() {
        toggle(openTour()).performClick();
        idleMainLooper();
        // Recreation must restore the keypad as the current module and keep the toggle pointing
        // back to the list.
        ContainerViewActivity activity = controller.recreate().get();
        idleMainLooper();
        assertTrue(module(activity) instanceof KeypadAccessModule);
        assertEquals(View.VISIBLE, toggle(activity).getVisibility());
        assertEquals("Liste", toggle(activity).getText().toString());
        toggle(activity).performClick();
        idleMainLooper();
        assertTrue(module(activity) instanceof ListAccessModule);
    }

    @Test
    public void withoutSecondaryModuleTheBatteryShows() {
        // Without properties, container 2 has no secondary module. The sticky broadcast is read
        // when the screen opens: level 21 of scale 50 is 0.42, shown as "42 %".
        change("UPDATE sacoentity SET properties = NULL WHERE id = 2");
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));

        ContainerViewActivity activity = open(2);
        assertEquals(View.VISIBLE, toggle(activity).getVisibility());
        assertEquals("42 %", toggle(activity).getText().toString());
        // Without a secondary module, the battery button still leads to the keypad.
        toggle(activity).performClick();
        idleMainLooper();
        assertTrue(module(activity) instanceof KeypadAccessModule);
    }

    @Test
    public void attachModuleLoadsPluginAndItsCommandsReachTheActivity() throws Exception {
        // Container 2's secondary module is the attach module, a WebView that loads the document's
        // plugin page and hides the navigation bar.
        ContainerViewActivity activity = open(2);
        toggle(activity).performClick();
        idleMainLooper();
        assertTrue(module(activity) instanceof AttachAccessModule);
        assertEquals(View.GONE, activity.navigationBar.getVisibility());
        WebView webView = (WebView) module(activity).getView();
        assertEquals(Uri.fromFile(document.getPath("plugin/index.html")).toString(), shadowOf(webView).getLastLoadedUrl());

        // called the way the WebView's bridge calls it
        Object plugin = shadowOf(webView).getJavascriptInterface(AttachAccessModule.JAVASCRIPT_INTERFACE);
        // getMethod finds public methods only, and setAccessible lets invoke succeed even when the
        // declaring class itself is not public.
        Method command = plugin.getClass().getMethod("command", String.class, String.class);
        command.setAccessible(true);
        // Exhibit 300 plays its standard presentation 11.
        command.invoke(plugin, "selectExhibit", "300");
        idleMainLooper();
        assertEquals(".StandardPresentationActivity 11", started(activity));

        // Command names are matched by case and unknown entity ids are dropped, so neither call
        // starts a screen.
        command.invoke(plugin, "selectexhibit", "300");
        command.invoke(plugin, "selectEntity", "999");
        idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // navKeypad opens this container again with the keypad forced, keeping the document.
        // buildActivity without setup only reads the intent back.
        command.invoke(plugin, "navKeypad", "");
        idleMainLooper();
        Intent keypad = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, keypad.getIntExtra(ContainerViewActivity.EXTRA_KEY_CONTAINER_ID, -1));
        assertTrue(keypad.getBooleanExtra("ContainerViewActivity.forceKeypadUse", false));
        assertEquals(SampleContent.DOCUMENT, Robolectric.buildActivity(ContainerViewActivity.class, keypad).get().getDocumentIdentifier());

        // navBack finishes the screen.
        command.invoke(plugin, "navBack", "");
        idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test(expected = IllegalArgumentException.class)
    public void missingContainerIdStops() {
        // Opening without a container id throws during setup.
        open(null);
    }
}
