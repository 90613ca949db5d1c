/*
 * Runs queued downloads one at a time on a Handler looper, driven by queue events from
 * DownloadPool and by connectivity changes. processQueue ends any pending delay wait and posts
 * queueProcessor unless a run is already active. The loop takes downloads from the pool, waits out
 * each download's delay, transfers it over HTTP with range resume, and puts unfinished downloads
 * back as QUEUED. The volatile isRunning and isConnected flags are read by both the loop and the
 * transfer, so clearing either one ends the current transfer after its current read.
 */
package de.ixlavan.sophia.service.download;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.ixlavan.sophia.util.RemoteFileInfo;
import de.ixlavan.sophia.util.ResourceUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

class DownloadQueueProcessor extends Handler implements DownloadPool.DownloadQueueListener {

    interface DownloadQueueCompleteListener {
        void onDownloadQueueComplete();
    }

    private static final String LOG_TAG = "DownloadQueueProcessor";

    /**
     * Times are in milliseconds. A connect timeout surfaces at getResponseCode and a read timeout
     * inside the read loop; both are IOExceptions and end in an INTERRUPTED failure.
     */
    static final int CONNECT_TIMEOUT = 3000; //3 seconds
    static final int READ_TIMEOUT = 30000; //30 seconds

    private final DownloadPool pool;
    private volatile boolean isRunning;
    private final DownloadQueueCompleteListener queueListener;

    private volatile boolean isConnected;

    public DownloadQueueProcessor(Looper looper, DownloadPool pool, DownloadQueueCompleteListener queueListener) {
        super(looper);
        this.isRunning = false;
        this.isConnected = false;

        this.pool = pool;
        this.queueListener = queueListener;

        // Registers this processor so that each new pool entry calls onQueue, which starts
        // processing.
        pool.setDownloadQueueListener(this);
    }

    /**
     * If the connection comes up while the queue is empty, the else branch runs and clears
     * isRunning; there is nothing to process.
     */
    public void setConnectionAvailable(boolean newConnectionState) {
        this.isConnected = newConnectionState;
        if (this.isConnected && this.pool.getQueueSize() != 0) {
            processQueue();
        } else {
            stopProcessing();
        }
    }

    /**
     * Synchronized because notify needs the monitor, and so this check-and-set of isRunning cannot
     * interleave with the loop's end-of-run check, which holds the same monitor. The notify ends a
     * delay wait early, so a new queue event makes the waiting download run at once.
     */
    private synchronized void processQueue() {
        //trigger processor waiting for next loop iteration
        notify();
        //post next loop "cycle" if processor is not running
        if (!this.isRunning) {
            this.isRunning = true;
            this.post(queueProcessor);
        }
    }

    /**
     * Only clears the flag. A running loop exits at its next condition check, and an active
     * transfer stops after its current read.
     */
    public void stopProcessing() {
        this.isRunning = false;
    }

    private final Runnable queueProcessor = new Runnable() {
        @Override
        public void run() {

            Download d;
            long timeToWait;
            while (isRunning && isConnected && (d = pool.getNext()) != null) {
                timeToWait = d.getDelay();
                if (timeToWait > 0) {
                    // wait releases the monitor, so processQueue can notify during the delay.
                    // After a timeout or an early wake, timeToWait is set to 0 and the download
                    // runs. Only an InterruptedException leaves it above 0, which skips the
                    // download so it is repooled below.
                    try {
                        synchronized (DownloadQueueProcessor.this) {
                            DownloadQueueProcessor.this.wait(timeToWait);
                            timeToWait = 0;
                        }
                    } catch (InterruptedException e) {
                        //interrupted....do nothing
                    }
                }
                if (timeToWait == 0) {
                    processDownload(d);
                }

                // Failed, skipped and flag-stopped downloads go back into the queue. Complete,
                // cancelled and paused ones are not requeued.
                if (!d.isComplete() && !d.isCancelled() && d.getState() != DownloadState.PAUSED) {
                    pool.repool(d, DownloadState.QUEUED);
                }
            }
            // A download queued after the last getNext found isRunning still true and posted
            // nothing, so the loop is posted again for it.
            synchronized (DownloadQueueProcessor.this) {
                if (isRunning && isConnected && pool.getQueueSize() != 0) {
                    post(this);
                } else {
                    isRunning = false;
                }
            }

            // Checked outside the lock, and only on an empty queue. For example, after a
            // disconnect that leaves downloads queued, the listener is not called.
            if (pool.getQueueSize() == 0 && DownloadQueueProcessor.this.queueListener != null) {
                DownloadQueueProcessor.this.queueListener.onDownloadQueueComplete();
            }
        }
    };


    @Override
    public void onQueue() {
        processQueue();
    }

    /**
     * Transfers one download into its target file, resuming only when the file length matches the
     * recorded progress; otherwise it starts over and drops the stored If-Range validator.
     * Failures are recorded on the download instead of being thrown.
     */
    private void processDownload(Download dlReq) {

        if (dlReq == null) {
            return;
        }

        dlReq.clearFail();

        RemoteFileInfo fileInfo = dlReq.getFileInfo();

        File targetFile = fileInfo.targetFile;
        long targetFileSize = targetFile.length();
        long currentProgress = dlReq.getProgress();
        // Example: remote size 1000, file 400 and progress 400 give an expected transfer of 600
        // and a request for bytes=400-. A file of 400 with progress 350 resets to 0 and downloads
        // all 1000 bytes.
        if (targetFileSize != currentProgress) {
            dlReq.setIfRange(null);
            currentProgress = 0;
            dlReq.setProgress(0, 0);
        }
        long remoteFileSize = fileInfo.fileSize;
        long expectedTransferSize = remoteFileSize - currentProgress;
        // If nothing remains, the download is checked for completion without opening a connection.
        if (expectedTransferSize == 0) {
            //download already complete
            dlReq.checkIfComplete();
            return;
        }

        // The space check covers only the remaining bytes, not the whole file.
        if (!ResourceUtil.isStorageSpaceAvailable(targetFile.getParent(), expectedTransferSize)) {
            Log.e(LOG_TAG, "Not enough space for downloading " + fileInfo.targetFile.getName());
            dlReq.fail(DownloadFailReason.DISK_IO);
            return;
        }

        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            Log.d(LOG_TAG, "Opening URL connection: " + fileInfo.url);
            conn = (HttpURLConnection) fileInfo.url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Encoding", "gzip"); //support gzip encoding


            String ifRange = dlReq.getIfRange();
            // This is true only when progress is above 0, and start then equals currentProgress.
            // If-Range is sent only when a validator was stored by an earlier response.
            if (expectedTransferSize < remoteFileSize) {
                // need to append..
                long start = remoteFileSize - expectedTransferSize;
                conn.setRequestProperty("Range", "bytes=" + start + "-");
                if (ifRange != null) {
                    conn.setRequestProperty("If-Range", ifRange);
                }
            }

            int responseCode = conn.getResponseCode();

            if (HttpURLConnection.HTTP_OK == responseCode || HttpURLConnection.HTTP_PARTIAL == responseCode) {

                // A 200 reply carries the whole file, so the file is overwritten instead of
                // appended, and the progress starts again.
                boolean isPartialRequest = HttpURLConnection.HTTP_PARTIAL == responseCode;
                if (!isPartialRequest) {
                    dlReq.setProgress(0, 0);
                }

                //store if-range info for later range requests...
                ifRange = conn.getHeaderField("ETag");
                if (ifRange == null) {
                    ifRange = conn.getHeaderField("Last-Modified");
                }
                dlReq.setIfRange(ifRange);

                // The file is opened in append mode only for a 206 reply.
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(targetFile, isPartialRequest), 8192);

                byte[] buffer = new byte[8192];
                int read;
                try {
                    if ("gzip".equals(conn.getContentEncoding())) {
                        is = new GZIPInputStream(conn.getInputStream());
                    } else {
                        is = conn.getInputStream();
                    }

                    // The loop also ends when the download's state leaves STARTED. The bytes
                    // written so far stay in the file, so a later run can resume from them.
                    while (isRunning && isConnected && dlReq.getState() == DownloadState.STARTED) {
                        try {
                            if ((read = is.read(buffer)) != -1) {
                                try {
                                    out.write(buffer, 0, read);
                                } catch (IOException e) {
                                    //disk IO error => fail fast
                                    Log.e(LOG_TAG, "A IO error occurred while writing " + fileInfo.targetFile.getName(), e);
                                    dlReq.fail(DownloadFailReason.DISK_IO);
                                    // Returning skips the completion check below, but the finally
                                    // blocks still close the streams and disconnect.
                                    return;
                                }
                                // Progress is reported once the bytes are in the buffered stream,
                                // which can be ahead of what has reached the disk until the flush.
                                dlReq.dispatchProgressDelta(read);
                            } else {
                                break;
                            }
                        } catch (IOException e) {
                            // download interrupted
                            Log.w(LOG_TAG, "Download interrupted: " + fileInfo.targetFile.getName(), e);
                            dlReq.fail(DownloadFailReason.INTERRUPTED);
                            break;
                        }
                    }
                } finally {
                    // cleanup
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } finally {
                        // The output is flushed and closed even if closing the input throws.
                        out.flush();
                        out.close();
                    }
                }
            } else {
                Log.e(LOG_TAG, "Download " + fileInfo.targetFile.getName() + " failed. Server response: " + responseCode);
                dlReq.fail(DownloadFailReason.INVALID_SERVER_RESPONSE);
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "A IO error occurred while downloading " + fileInfo.targetFile.getName(), e);
            dlReq.fail(DownloadFailReason.INTERRUPTED);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Runs after the streams are closed, so the file on disk holds every byte written.
        if (!dlReq.hasFailed()) {
            dlReq.checkIfComplete();
        }
    }
}
