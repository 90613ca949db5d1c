package de.ixlavan.sophia;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened from the playback notification: opening it brings the app's task to the front, and
 * finishing it shows the screen that was on top. Without a task the launcher screen starts.
 */
public class ResumeAppFromBackgroundActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isTaskRoot()) {
			startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
		}
		finish();
	}
}
