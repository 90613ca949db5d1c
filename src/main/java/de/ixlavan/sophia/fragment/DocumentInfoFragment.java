/*
 * Inflates the info layout and, once the base class has the document from the content service,
 * fills four text views: title and description from the root container, then the content id and
 * version, then the translation languages.
 */
package de.ixlavan.sophia.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.model.SACOContainer;

/**
 * Shows a document's title and description, its content id and version, and its languages.
 */
public class DocumentInfoFragment extends BaseDocumentFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.document_info, container, false);
    }

    /**
     * Runs only after the service connects, which happens after onViewCreated, so getView is
     * already set.
     */
    @Override
    protected void onDocumentAvailable(Document document) {
        View view = getView();
        // Assumes the document has a container without a parent; getRootContainer returns null
        // otherwise.
        SACOContainer root = document.getRootContainer();
        // The id and version fill the document_content format string, and the languages are joined
        // with commas, e.g. "de, en".
        ContentIdentifier content = document.getIdentifier().getContentIdentifier();
        ((TextView) view.findViewById(R.id.document_title)).setText(root.getDisplayName());
        ((TextView) view.findViewById(R.id.document_description)).setText(root.getDescription());
        ((TextView) view.findViewById(R.id.document_content)).setText(getString(R.string.document_content, content.id, content.version));
        ((TextView) view.findViewById(R.id.document_languages)).setText(getString(R.string.document_languages, TextUtils.join(", ", document.getLanguages())));
    }
}
