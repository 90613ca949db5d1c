/*
 * Rebuilds the launcher's list whenever the content service connects, and again on each resume
 * once it is connected. For each configured content it inflates a row, asks the service for the
 * installed versions and keeps the highest one. If a version is installed, the row opens the
 * document's root container and the action button opens the info screen. With nothing installed,
 * the row has no click listener and the action is disabled.
 */
package de.ixlavan.sophia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.util.RoutingUtils;
import de.ixlavan.sophia.widget.NavigationBar;

/**
 * The launcher: lists the contents the app offers with their installed version. An installed
 * content opens at its root container, its info action shows its details, and the bar's middle
 * button opens the store.
 */
public class DocumentManagementActivity extends SOPHiABaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.navigation_with_content);
		// The key "Dokumente" has only letters, so getString(String) looks for a string resource
		// of that exact name and falls back to the German text itself.
		setTitle(getString("Dokumente"));
		navigationBar.setButtonIcon(NavigationBar.MIDDLE_BUTTON, R.string.icon_store);
		navigationBar.setButtonVisibility(NavigationBar.MIDDLE_BUTTON, true);
		navigationBar.getMiddleButton().setOnClickListener(view -> startActivity(new Intent(this, StoreSettingsActivity.class)));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Shows what the store changed meanwhile.
		if (isContentServiceAvailable()) {
			// Before the first bind completes this check is false, and onServiceConnected builds
			// the list instead; both paths go through showContents.
			showContents(getContentService());
		}
	}

	@Override
	public void onServiceConnected(ContentService contentService) {
		super.onServiceConnected(contentService);

		showContents(contentService);
	}

	private void showContents(ContentService contentService) {
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		for (AppConfig.TabContent content : AppConfig.getContents(this)) {
			// Passing false for attachToRoot lets the list supply layout params without adding the
			// row; the row is added explicitly at the end of the loop.
			View row = getLayoutInflater().inflate(R.layout.content_row, list, false);
			((TextView) row.findViewById(R.id.content_name)).setText(content.getName());
			TextView state = row.findViewById(R.id.content_state);
			View info = row.findViewById(R.id.content_action);
			((TextView) info).setText(R.string.document_info);

			// The newest installed version is the one shown.
			ContentIdentifier installed = null;
			// Keeps the largest version number, e.g. installed versions 3, 5, 4 leave installed at
			// 5; an empty result leaves it null.
			for (ContentIdentifier version : contentService.getInstalledContentVersions(content.getContentIdentifier().id)) {
				if (installed == null || version.version > installed.version) {
					installed = version;
				}
			}
			if (installed == null) {
				state.setText(R.string.not_installed);
				// The row itself gets no listener in this branch, so tapping an uninstalled
				// content does nothing.
				info.setEnabled(false);
			} else {
				final DocumentIdentifier documentIdentifier = new DocumentIdentifier(installed);
				state.setText(getString(R.string.installed_version, installed.version));
				row.setOnClickListener(view -> {
					// The document is fetched when the row is tapped, not when the list is built.
					Document document = contentService.getDocument(documentIdentifier);
					RoutingUtils.displayContainer(this, documentIdentifier, document.getRootContainer());
				});
				info.setOnClickListener(view -> startActivity(new Intent(this, DocumentInfoActivity.class)
						.putExtra(DocumentInfoActivity.DOCUMENT_IDENTIFIER, documentIdentifier.getBundle())));
			}
			list.addView(row);
		}
		ViewGroup contentContainer = findViewById(R.id.content_container);
		// Clearing first keeps lists from stacking, since this runs on every resume after the
		// service is connected.
		contentContainer.removeAllViews();
		contentContainer.addView(list);
	}
}
