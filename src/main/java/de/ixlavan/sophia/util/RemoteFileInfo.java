package de.ixlavan.sophia.util;

import java.io.File;
import java.net.URL;

/**
 * A file on a server, where it goes locally, and its size.
 */
public class RemoteFileInfo {
    public final URL url;
    public final File targetFile;
    public final long fileSize;

    public RemoteFileInfo(URL url, File targetFile, long fileSize) {
        this.url = url;
        this.targetFile = targetFile;
        this.fileSize = fileSize;
    }
}
