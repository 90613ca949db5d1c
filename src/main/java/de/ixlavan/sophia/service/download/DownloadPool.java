package de.ixlavan.sophia.service.download;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The downloads of the service: a queue worked through in order, and every download by its URL.
 */
public class DownloadPool {

    public interface DownloadQueueListener {
        void onQueue();
    }

    private final LinkedList<Download> queue = new LinkedList<>();
    private final Map<String, Download> downloads = new HashMap<>();
    private Download running;
    private volatile DownloadQueueListener queueListener;

    /**
     * @param directory the directory downloads are kept in; made if missing
     */
    public DownloadPool(File directory) {
        directory.mkdirs();
    }

    public void setDownloadQueueListener(DownloadQueueListener queueListener) {
        this.queueListener = queueListener;
    }

    /**
     * Queues a download for the request, unless one for its URL is still queued or running.
     */
    public DownloadProxy addRequest(DownloadRequest request) {
        Download download;
        synchronized (this) {
            String url = request.fileInfo.url.toString();
            download = downloads.get(url);
            if (download == null || download.isComplete() || download.isCancelled()) {
                download = new Download(request.fileInfo, request.listener);
                downloads.put(url, download);
                queue.add(download);
            }
        }
        DownloadQueueListener listener = queueListener;
        if (listener != null) {
            listener.onQueue();
        }
        return new DownloadProxy(download);
    }

    /**
     * @return the next queued download, now STARTED, or null; cancelled ones are dropped
     */
    public synchronized Download getNext() {
        Download download;
        while ((download = queue.poll()) != null) {
            if (download.getState() == DownloadState.QUEUED) {
                download.setState(DownloadState.STARTED);
                return running = download;
            }
        }
        return running = null;
    }

    /** Sets the state; a QUEUED download goes to the end of the queue. */
    public synchronized void repool(Download download, DownloadState state) {
        download.setState(state);
        if (state == DownloadState.QUEUED) {
            queue.add(download);
        }
    }

    /** Counts the download in progress too: it left the queue but has not ended. */
    public synchronized int getQueueSize() {
        return queue.size() + (running != null && running.getState() == DownloadState.STARTED ? 1 : 0);
    }

    public synchronized DownloadProxy findDownloadForURL(String url) {
        Download download = downloads.get(url);
        return download == null ? null : new DownloadProxy(download);
    }
}
