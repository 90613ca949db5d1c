package de.ixlavan.sophia.stubs;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.ixlavan.sophia.DocumentManagementActivity;
import de.ixlavan.sophia.app.AppConfig;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Android host that starts the app: with the content server stand-in running
 * and the app's server setting pointed at it, it builds and resumes the launcher activity and
 * prints the texts its screen shows. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (ContentServer server = new ContentServer(new File(System.getProperty("sample.package")))) {
            Application application = RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(application).edit()
                    .putString(AppConfig.PREF_CONTENT_SERVER_URL, server.getUrl()).commit();
            AndroidHost.startServices();

            DocumentManagementActivity activity = Robolectric.buildActivity(DocumentManagementActivity.class).setup().get();
            shadowOf(application.getMainLooper()).idle();

            System.out.println("Content server: " + server.getUrl());
            System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
            print(activity.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
