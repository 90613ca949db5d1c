package de.ixlavan.sophia.presentation;

import java.io.File;

/**
 * A media file of a presentation is missing; the file may be null when it is not known.
 */
public class AssetNotAvailableException extends Exception {

    public AssetNotAvailableException(File file) {
        super("Asset not available: " + file);
    }
}
