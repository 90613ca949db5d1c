package de.ixlavan.sophia;

import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import java.util.Locale;

/**
 * Base of the screens that show a document's content.
 */
public abstract class SOPHiADocumentActivity extends VolumeControlledActivity {

	public enum ActivityOrientation {
		LANDSCAPE
	}

	/**
	 * @return the language of the device, in which the document's texts are shown
	 */
	protected String getLanguageCode() {
		return Locale.getDefault().getLanguage();
	}

	protected void requestOrientation(ActivityOrientation orientation) {
		if (orientation == ActivityOrientation.LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}

	protected void forceFullscreen() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
