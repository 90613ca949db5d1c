package de.ixlavan.sophia.service.download;

import de.ixlavan.sophia.util.RemoteFileInfo;

/**
 * A file to download and who follows it; the listener may be null.
 */
public class DownloadRequest {

    /**
     * Called on the download worker thread.
     */
    public interface DownloadListener {
        void onDownloadProgress(DownloadProxy download, long progress);

        void onDownloadStateChanged(DownloadProxy download, DownloadState state);
    }

    final RemoteFileInfo fileInfo;
    final DownloadListener listener;

    public DownloadRequest(RemoteFileInfo fileInfo, DownloadListener listener) {
        this.fileInfo = fileInfo;
        this.listener = listener;
    }
}
