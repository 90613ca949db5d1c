/*
 * Binds the installer service alongside the content service the base class binds, and builds the
 * list only once the installer connects. Each row's action calls upgrade for its content. The
 * monitor turns progress callbacks into a percentage in the row's state text. On a terminal state
 * it re-reads the installed versions or shows the cancel or failure message, then re-enables the
 * action. The bind in onCreate is paired with the unbind in onDestroy.
 */
package de.ixlavan.sophia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.service.Installer;
import de.ixlavan.sophia.service.InstallerMonitorAdapter;
import de.ixlavan.sophia.service.InstallerService;
import de.ixlavan.sophia.service.ServiceConsumer;

import java.util.ArrayList;
import java.util.List;

/**
 * The store: lists the contents the app offers with their installed versions, and installs or
 * updates each from the content server.
 */
public class StoreSettingsActivity extends SOPHiABaseActivity {

	/**
	 * Shown while old content versions are deleted.
	 */
	public static class DeleteDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// A message-only dialog with no buttons.
			return new AlertDialog.Builder(getActivity()).setMessage(R.string.deleting_old_content).create();
		}
	}

	private InstallerService.InstallerServiceConnection installerServiceConnection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.navigation_with_content);
		setTitle(getString("Inhalte"));

		// Disconnects are ignored; rows built earlier keep the service instance captured in their
		// listeners.
		installerServiceConnection = new InstallerService.InstallerServiceConnection(new ServiceConsumer<InstallerService>() {
			@Override
			public void onServiceConnected(InstallerService service) {
				showContents(service);
			}

			@Override
			public void onServiceDisconnected() {
			}
		});
		bindService(new Intent(this, InstallerService.class), installerServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unbindService(installerServiceConnection);
	}

	private void showContents(final InstallerService installerService) {
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		for (final AppConfig.TabContent content : AppConfig.getContents(this)) {
			View row = getLayoutInflater().inflate(R.layout.content_row, list, false);
			((TextView) row.findViewById(R.id.content_name)).setText(content.getName());
			final TextView state = row.findViewById(R.id.content_state);
			final TextView action = row.findViewById(R.id.content_action);
			// The label is chosen once when the row is built: update when at least one version is
			// installed, else install.
			boolean installed = showInstalledVersions(installerService, content, state);
			action.setText(installed ? R.string.update : R.string.install);
			action.setOnClickListener(view -> {
				// Disabled so a second tap cannot start another upgrade; only a terminal state
				// turns it back on.
				action.setEnabled(false);
				installerService.upgrade(this, content, new InstallerMonitorAdapter() {
					@Override
					public void onInstallerProgress(Installer installer, long progress, long size) {
						// For example, progress 250 of size 1000 shows 25; a size of 0 or less
						// shows 0 instead of dividing by zero.
						state.setText(getString(R.string.install_progress, size > 0 ? progress * 100 / size : 0));
					}

					@Override
					public void onInstallerStateChanged(Installer installer, Installer.InstallerState installerState) {
						switch (installerState) {
							case COMPLETE:
								// Re-reading shows the newly installed version, but the action
								// label stays as it was set when the list was built.
								showInstalledVersions(installerService, content, state);
								break;
							case CANCELLED:
								state.setText(R.string.install_cancelled);
								break;
							case FAILED:
								state.setText(R.string.install_failed);
								break;
							default:
								// Any non-terminal state returns before the button is re-enabled,
								// so it stays off until COMPLETE, CANCELLED or FAILED.
								return;
						}
						action.setEnabled(true);
					}
				});
			});
			list.addView(row);
		}
		ViewGroup contentContainer = findViewById(R.id.content_container);
		// Replaces any list shown before, in case the installer connects more than once.
		contentContainer.removeAllViews();
		contentContainer.addView(list);
	}

	/**
	 * @return whether a version is installed
	 */
	private boolean showInstalledVersions(InstallerService installerService, AppConfig.TabContent content, TextView state) {
		// Lists every installed version in the order the service returns them, e.g. "3, 5".
		List<String> versions = new ArrayList<>();
		for (ContentIdentifier installed : installerService.getContentService().getInstalledContentVersions(content.getContentIdentifier().id)) {
			versions.add(String.valueOf(installed.version));
		}
		state.setText(versions.isEmpty() ? getString(R.string.not_installed) : getString(R.string.installed_versions, TextUtils.join(", ", versions)));
		return !versions.isEmpty();
	}
}
