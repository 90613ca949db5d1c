package de.ixlavan.sophia.service.download;

/**
 * What a client sees of a download: its state and progress, and a way to cancel it.
 */
public class DownloadProxy {

    private final Download download;

    DownloadProxy(Download download) {
        this.download = download;
    }

    public DownloadState getState() {
        return download.getState();
    }

    public long getProgress() {
        return download.getProgress();
    }

    /** Whether the last attempt failed; a download that failed for good is also CANCELLED. */
    public boolean hasFailed() {
        return download.hasFailed();
    }

    public void cancel() {
        download.setState(DownloadState.CANCELLED);
    }
}
