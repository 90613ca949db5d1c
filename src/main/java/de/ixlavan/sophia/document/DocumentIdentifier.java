/*
 * Wraps a content identifier so a document can be named, compared and passed between screens in a
 * Bundle. getBundle stores the id and version and fromBundle rebuilds an equal identifier from
 * them; equality, hash and text all defer to the wrapped identifier.
 */
package de.ixlavan.sophia.document;

import android.os.Bundle;

import de.ixlavan.sophia.content.ContentIdentifier;

/**
 * Names the document of an installed content version; travels between screens as a bundle.
 */
public class DocumentIdentifier {

    /**
     * The keys carry the class name as a prefix, which keeps them apart from other entries in the
     * same bundle.
     */
    private static final String CONTENT_ID = "DocumentIdentifier.contentId";
    private static final String CONTENT_VERSION = "DocumentIdentifier.contentVersion";

    private final ContentIdentifier contentIdentifier;

    public DocumentIdentifier(ContentIdentifier contentIdentifier) {
        this.contentIdentifier = contentIdentifier;
    }

    public ContentIdentifier getContentIdentifier() {
        return contentIdentifier;
    }

    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(CONTENT_ID, contentIdentifier.id);
        bundle.putInt(CONTENT_VERSION, contentIdentifier.version);
        return bundle;
    }

    /** Null for a null bundle. */
    public static DocumentIdentifier fromBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        // getInt gives 0 for a missing key, so a bundle without these entries yields content id 0,
        // version 0 rather than null.
        return new DocumentIdentifier(new ContentIdentifier(bundle.getInt(CONTENT_ID), bundle.getInt(CONTENT_VERSION)));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentIdentifier && contentIdentifier.equals(((DocumentIdentifier) o).contentIdentifier);
    }

    @Override
    public int hashCode() {
        return contentIdentifier.hashCode();
    }

    @Override
    public String toString() {
        return contentIdentifier.toString();
    }
}
