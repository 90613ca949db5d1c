package de.ixlavan.sophia.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;

/**
 * A fragment showing a part of the document named by its {@link #DOCUMENT_IDENTIFIER} argument.
 * It binds the content service while its view exists and hands the document over once connected.
 */
public abstract class BaseDocumentFragment extends Fragment implements ServiceConsumer<ContentService> {

    public static final String DOCUMENT_IDENTIFIER = "BaseDocumentFragment.documentIdentifier";

    private LocalServiceConnection<ContentService> contentServiceConnection;

    private Document document;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contentServiceConnection = new LocalServiceConnection<>(this);
        getActivity().bindService(new Intent(getActivity(), ContentService.class), contentServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        getActivity().unbindService(contentServiceConnection);
    }

    @Override
    public void onServiceConnected(ContentService contentService) {
        document = contentService.getDocument(DocumentIdentifier.fromBundle(getArguments().getBundle(DOCUMENT_IDENTIFIER)));
        onDocumentAvailable(document);
    }

    @Override
    public void onServiceDisconnected() {
    }

    /**
     * @return the document, or null before the content service is connected
     */
    public Document getDocument() {
        return document;
    }

    protected abstract void onDocumentAvailable(Document document);
}
