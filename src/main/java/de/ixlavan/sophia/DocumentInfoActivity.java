/*
 * Shows the details of one document. It takes a document identifier bundle from the intent and
 * hosts a DocumentInfoFragment in the content container, below a navigation bar whose left button
 * leads to document management.
 */
package de.ixlavan.sophia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.ixlavan.sophia.fragment.BaseDocumentFragment;
import de.ixlavan.sophia.fragment.DocumentInfoFragment;

public class DocumentInfoActivity extends VolumeControlledActivity {

	public static final String DOCUMENT_IDENTIFIER = "SOPHiAndroid.documentIdentifier";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.navigation_with_content);
		setTitle(getString("Dokument-Details"));
		displayBattery();

		// Opens document management and finishes this screen, so it is not left behind that
		// activity.
		navigationBar.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DocumentInfoActivity.this, DocumentManagementActivity.class));
				finish();
			}
		});

		// Only on first creation; after recreation the fragment manager restores the fragment
		// itself, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			final Bundle documentIdentifier = getIntent().getBundleExtra(DOCUMENT_IDENTIFIER);
			if (documentIdentifier == null) {
				// Without the identifier the fragment has no document to show, so creation fails
				// at once.
				throw new IllegalArgumentException(getClass().getName() + " requires a document identifier argument.");
			}

			Bundle arguments = new Bundle();
			arguments.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, documentIdentifier);

			DocumentInfoFragment fragment = new DocumentInfoFragment();
			fragment.setArguments(arguments);

			getSupportFragmentManager().beginTransaction().add(R.id.content_container, fragment).commit();
		}

	}
}
