package de.ixlavan.sophia;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;
import de.ixlavan.sophia.widget.NavigationBar;

/**
 * Base of the app's screens: binds the content service for the lifetime of the activity and holds
 * the navigation bar of the content view.
 */
public abstract class SOPHiABaseActivity extends FragmentActivity implements ServiceConsumer<ContentService> {

	public static final String EXTRA_DOCUMENT_IDENTIFIER = "SOPHiADocumentActivity.documentIdentifier";

	protected NavigationBar navigationBar;

	private boolean initialLifeCycle;

	private LocalServiceConnection<ContentService> contentServiceConnection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initialLifeCycle = savedInstanceState == null;
		contentServiceConnection = new LocalServiceConnection<>(this);
		bindService(new Intent(this, ContentService.class), contentServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unbindService(contentServiceConnection);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		navigationBar = findViewById(R.id.navigation_bar);
		if (navigationBar != null) {
			navigationBar.setTitle(getTitle());
		}
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);

		if (navigationBar != null) {
			navigationBar.setTitle(title);
		}
	}

	@Override
	public void onServiceConnected(ContentService contentService) {
	}

	@Override
	public void onServiceDisconnected() {
	}

	public boolean isContentServiceAvailable() {
		return contentServiceConnection.isConnected();
	}

	public ContentService getContentService() {
		return contentServiceConnection.getService();
	}

	/**
	 * @return true if the activity was created without a saved state
	 */
	protected boolean isInitialLifeCycle() {
		return initialLifeCycle;
	}

	public DocumentIdentifier getDocumentIdentifier() {
		return DocumentIdentifier.fromBundle(getIntent().getBundleExtra(EXTRA_DOCUMENT_IDENTIFIER));
	}

	/**
	 * Shows the battery level on the right button of the navigation bar.
	 */
	protected void displayBattery() {
		Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery != null) {
			int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			((TextView) navigationBar.getRightButton()).setText(getString(R.string.battery_level, level));
			navigationBar.setButtonVisibility(NavigationBar.RIGHT_BUTTON, true);
		}
	}

	/**
	 * The UI text for a German source text: the string resource named like the text, with every
	 * character but letters as '_', else the text itself.
	 */
	public String getString(String text) {
		int id = getResources().getIdentifier(text.replaceAll("[^A-Za-z]", "_"), "string", getPackageName());
		return id == 0 ? text : getString(id);
	}
}
