package de.ixlavan.sophia.service.download;

import de.ixlavan.sophia.util.RemoteFileInfo;

/**
 * The state of one download. A failed attempt is retried after a delay that doubles with each
 * failure; a disk failure, or the third failure, cancels the download for good.
 */
public class Download {

    static final long RETRY_DELAY = 1000;
    static final int MAX_FAILURES = 3;

    private final RemoteFileInfo fileInfo;
    private final DownloadRequest.DownloadListener listener;

    private volatile DownloadState state = DownloadState.QUEUED;
    private volatile DownloadFailReason failReason;
    private int failures = 0;
    private long lastFailureTime;
    private volatile long progress = 0;
    private String ifRange;

    Download(RemoteFileInfo fileInfo, DownloadRequest.DownloadListener listener) {
        this.fileInfo = fileInfo;
        this.listener = listener;
    }

    /**
     * @return the milliseconds to wait before the next attempt
     */
    public long getDelay() {
        if (failures == 0) {
            return 0;
        }
        return Math.max(0, lastFailureTime + (RETRY_DELAY << (failures - 1)) - System.currentTimeMillis());
    }

    public boolean isComplete() {
        return state == DownloadState.COMPLETE;
    }

    public boolean isCancelled() {
        return state == DownloadState.CANCELLED;
    }

    public DownloadState getState() {
        return state;
    }

    void setState(DownloadState state) {
        this.state = state;
        if (listener != null) {
            listener.onDownloadStateChanged(new DownloadProxy(this), state);
        }
    }

    public void clearFail() {
        failReason = null;
    }

    public void fail(DownloadFailReason reason) {
        failReason = reason;
        failures++;
        lastFailureTime = System.currentTimeMillis();
        if (reason == DownloadFailReason.DISK_IO || failures >= MAX_FAILURES) {
            setState(DownloadState.CANCELLED);
        }
    }

    public boolean hasFailed() {
        return failReason != null;
    }

    public RemoteFileInfo getFileInfo() {
        return fileInfo;
    }

    /**
     * @return the bytes written to the target file
     */
    public long getProgress() {
        return progress;
    }

    /**
     * @param progress the bytes now in the target file
     * @param delta the bytes just added, reported to the listener unless 0
     */
    public void setProgress(long progress, long delta) {
        this.progress = progress;
        if (delta != 0 && listener != null) {
            listener.onDownloadProgress(new DownloadProxy(this), progress);
        }
    }

    public void dispatchProgressDelta(int delta) {
        setProgress(progress + delta, delta);
    }

    /**
     * @return the validator a range request sends as If-Range, or null
     */
    public String getIfRange() {
        return ifRange;
    }

    public void setIfRange(String ifRange) {
        this.ifRange = ifRange;
    }

    /** A running download completes once all its bytes are written. */
    public void checkIfComplete() {
        if (state == DownloadState.STARTED && progress >= fileInfo.fileSize) {
            setState(DownloadState.COMPLETE);
        }
    }
}
