/*
 * Robolectric tests for the content launcher, the document info screen and the store settings
 * screen, run against the sample content package. Each test starts the host services first, then
 * builds the activity and idles the main looper so that bound services and loaders deliver. The
 * helpers text and next read shown texts and started intents. The store test also runs a local
 * content server from the package's folder and points the preference at it, so an update is really
 * downloaded.
 */
package de.ixlavan.sophia;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.stubs.AndroidHost;
import de.ixlavan.sophia.stubs.ContentServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherListsContentsAndOpensInstalledOneAndItsInfo() throws Exception {
        // Services start before any activity, which looks them up when created.
        AndroidHost.startServices();
        ActivityController<DocumentManagementActivity> controller = Robolectric.buildActivity(DocumentManagementActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        DocumentManagementActivity activity = controller.get();
        assertEquals("Beispielausstellung", text(activity, R.id.content_name));
        // Nothing is installed yet, so the row's info action is disabled.
        assertEquals("nicht installiert", text(activity, R.id.content_state));
        assertFalse(activity.findViewById(R.id.content_action).isEnabled());
        // The middle button leads to the store settings.
        activity.navigationBar.getMiddleButton().performClick();
        assertEquals(StoreSettingsActivity.class.getName(), next(activity).getComponent().getClassName());

        // An install made outside the activity shows only after pause and resume reload the state.
        AndroidHost.getService(ContentService.class).installContent(SampleContent.CONTENT, SampleContent.packageFile());
        controller.pause().resume();
        assertEquals("Version 1 installiert", text(activity, R.id.content_state));
        ((View) activity.findViewById(R.id.content_name).getParent().getParent()).performClick();
        Intent container = next(activity);
        assertEquals(ContainerViewActivity.class.getName(), container.getComponent().getClassName());
        assertEquals(SampleContent.DOCUMENT, DocumentIdentifier.fromBundle(container.getBundleExtra(SOPHiABaseActivity.EXTRA_DOCUMENT_IDENTIFIER)));
        assertEquals(1, container.getIntExtra(ContainerViewActivity.EXTRA_KEY_CONTAINER_ID, -1));

        activity.findViewById(R.id.content_action).performClick();
        // The info screen is built from the intent the launcher started, so it gets the same
        // document bundle.
        DocumentInfoActivity info = Robolectric.buildActivity(DocumentInfoActivity.class, next(activity)).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals("Rundgang", text(info, R.id.document_title));
        assertEquals("Ein Rundgang durch die Sammlung.", text(info, R.id.document_description));
        assertEquals("Inhalt 1, Version 1", text(info, R.id.document_content));
        assertEquals("Sprachen: en", text(info, R.id.document_languages));
        // The right button shows the battery level as a percentage.
        assertEquals("80 %", ((TextView) info.navigationBar.getRightButton()).getText().toString());
        // Back starts the launcher explicitly and finishes the info screen.
        info.navigationBar.getLeftButton().performClick();
        assertEquals(DocumentManagementActivity.class.getName(), next(info).getComponent().getClassName());
        assertTrue(info.isFinishing());
    }

    @Test
    public void documentInfoWithoutDocumentThrows() {
        AndroidHost.startServices();
        // Without a document identifier, the info screen refuses to set up.
        assertThrows(IllegalArgumentException.class, () -> Robolectric.buildActivity(DocumentInfoActivity.class).setup());
    }

    @Test
    public void storeUpdateDeletesOldVersionBehindDialogAndInstalls() throws Exception {
        // try-with-resources stops the server even when an assertion fails.
        try (ContentServer server = new ContentServer(SampleContent.packageFile().getParentFile())) {
            // commit writes synchronously, so the URL is set before the services start.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(AppConfig.PREF_CONTENT_SERVER_URL, server.getUrl()).commit();
            AndroidHost.startServices();
            ContentService contentService = AndroidHost.getService(ContentService.class);
            // Version 0 of content 1 is installed, which the store counts as no installed version
            // and offers to update.
            contentService.installContent(new ContentIdentifier(1, 0), SampleContent.packageFile());
            StoreSettingsActivity activity = Robolectric.buildActivity(StoreSettingsActivity.class).setup().get();
            shadowOf(getMainLooper()).idle();
            TextView state = activity.findViewById(R.id.content_state);
            TextView action = activity.findViewById(R.id.content_action);
            assertEquals("Installierte Versionen: 0", state.getText().toString());
            assertEquals("Aktualisieren", action.getText().toString());
            // Collects every text the state passes through, since the progress text is replaced
            // before the test can look at it.
            List<String> texts = new CopyOnWriteArrayList<>();
            state.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    texts.add(s.toString());
                }
            });

            action.performClick();
            // Runs the pending fragment transaction so the dialog is showing before the check.
            activity.getSupportFragmentManager().executePendingTransactions();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // The action is disabled while loading, so waiting for it to enable again waits for
            // the whole update.
            SampleContent.await(action::isEnabled);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(texts.contains("Lädt … 100 %"));
            assertEquals("Installierte Versionen: 1", state.getText().toString());
            // Only the new version remains, so the update deleted version 0.
            assertEquals(Arrays.asList(SampleContent.CONTENT), Arrays.asList(contentService.getInstalledContentVersions(1)));
        }
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Pops the next started intent; each call consumes one.
     */
    private static Intent next(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
