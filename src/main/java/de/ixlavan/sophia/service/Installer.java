/*
 * Drives the install of one content version across threads. start runs on the caller, and a worker
 * thread checks the package with a HEAD request and queues the download. The download listener
 * callbacks arrive on the download worker thread, where a completed package is unpacked. Every
 * state change goes through dispatchState, which lets STARTED be followed by a single final state.
 * Each change, like each progress report, is posted to the monitors on the main thread.
 * cancelImmediately may come at any time, so the download proxy is published through a volatile
 * field and the state is checked again after queueing.
 */
package de.ixlavan.sophia.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.service.download.DownloadProxy;
import de.ixlavan.sophia.service.download.DownloadRequest;
import de.ixlavan.sophia.service.download.DownloadState;
import de.ixlavan.sophia.util.RemoteFileInfo;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Installs one content version: downloads its package from the content server through the
 * download service and unpacks it through the content service. Ends COMPLETE, CANCELLED or
 * FAILED, once.
 */
public class Installer implements DownloadRequest.DownloadListener {

    private static final String LOG_TAG = "Installer";

    public enum InstallerState {
        STARTED, COMPLETE, CANCELLED, FAILED
    }

    private final AppConfig.TabContent tabContent;
    private final InstallerService installerService;
    private final boolean ignoreCurrentState;
    /**
     * Copy-on-write, so monitors can be added from any thread while the main thread iterates them.
     */
    private final List<InstallerMonitor> monitors = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until the first dispatch. Volatile because the caller's, worker and download threads
     * all read it.
     */
    private volatile InstallerState state;
    private volatile DownloadProxy download;
    /**
     * Set on the worker thread before the download is queued, then read by the download callbacks.
     */
    private File packageFile;
    private long packageSize;

    public Installer(AppConfig.TabContent tabContent, InstallerService installerService, boolean ignoreCurrentState) {
        this.tabContent = tabContent;
        this.installerService = installerService;
        this.ignoreCurrentState = ignoreCurrentState;
    }

    public ContentIdentifier getContentIdentifier() {
        return tabContent.getContentIdentifier();
    }

    public void addInstallerMonitor(InstallerMonitor monitor) {
        monitors.add(monitor);
    }

    /**
     * Unless the current state is ignored, an installed version completes at once. A running
     * installer goes on as it is: monitors added to it get its events.
     */
    public void start() {
        if (state == InstallerState.STARTED) {
            return;
        }
        ContentIdentifier contentIdentifier = getContentIdentifier();
        // Scans the installed versions of this id on disk; ContentIdentifier equality decides the
        // match.
        if (!ignoreCurrentState && Arrays.asList(installerService.getContentService()
                .getInstalledContentVersions(contentIdentifier.id)).contains(contentIdentifier)) {
            dispatchState(InstallerState.COMPLETE);
            return;
        }
        dispatchState(InstallerState.STARTED);
        // The HEAD request and queueing run off the calling thread.
        new Thread(this::queueDownload, LOG_TAG).start();
    }

    /** The package's size comes from a HEAD request. */
    private void queueDownload() {
        URL url = tabContent.getPackageUrl();
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");
            int responseCode = connection.getResponseCode();
            // Read before the status check. HttpURLConnection gives -1 without a Content-Length.
            // This size becomes the file size the download counts its progress against.
            packageSize = connection.getContentLengthLong();
            connection.disconnect();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // Any status but 200, such as 404, is logged and ends in FAILED through the catch
                // below.
                throw new IOException("Server response " + responseCode);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Package not available: " + url, e);
            dispatchState(InstallerState.FAILED);
            return;
        }
        ContentIdentifier contentIdentifier = getContentIdentifier();
        // Target in the external cache, named by id and version; for example, content-7-3.zip.
        packageFile = new File(installerService.getExternalCacheDir(), "content-" + contentIdentifier.id + "-" + contentIdentifier.version + ".zip");
        // Removes any earlier copy before the download writes the file.
        packageFile.delete();
        // A cancel that came during the HEAD request leaves the state CANCELLED, so nothing is
        // queued.
        if (state == InstallerState.STARTED) {
            installerService.getDownloadService().queue(new DownloadRequest(new RemoteFileInfo(url, packageFile, packageSize), this));
            // Stored in the volatile field so that cancelImmediately on another thread can reach
            // the download.
            download = installerService.getDownloadService().getDownloadProxy(url.toString());
            // A cancel that came before the download was known cancels it here.
            if (state == InstallerState.CANCELLED) {
                download.cancel();
            }
        }
    }

    public void cancelImmediately() {
        // Sets the state first and then reads the proxy. If the worker has not stored the proxy
        // yet, its check after storing sees CANCELLED and cancels.
        dispatchState(InstallerState.CANCELLED);
        DownloadProxy download = this.download;
        if (download != null) {
            download.cancel();
        }
    }

    @Override
    public void onDownloadProgress(DownloadProxy download, final long progress) {
        // Posted to the main thread, with the HEAD request's size as the total.
        mainHandler.post(() -> {
            for (InstallerMonitor monitor : monitors) {
                monitor.onInstallerProgress(this, progress, packageSize);
            }
        });
    }

    /** A download that ends cancelled without a cancel of this installer failed for good. */
    @Override
    public void onDownloadStateChanged(DownloadProxy download, DownloadState downloadState) {
        // Unpacks on the download worker thread. The package file is deleted whether the unpack
        // succeeds or fails.
        if (downloadState == DownloadState.COMPLETE) {
            try {
                installerService.getContentService().installContent(getContentIdentifier(), packageFile);
                dispatchState(InstallerState.COMPLETE);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Failed to unpack " + packageFile, e);
                dispatchState(InstallerState.FAILED);
            } finally {
                packageFile.delete();
            }
        } else if (downloadState == DownloadState.CANCELLED) {
            // After cancelImmediately, this FAILED is ignored because the state is already
            // CANCELLED.
            dispatchState(InstallerState.FAILED);
        }
    }

    /** After COMPLETE, CANCELLED or FAILED no other state follows. */
    private synchronized void dispatchState(final InstallerState newState) {
        // Synchronized so that a COMPLETE from the download thread and a cancel from the main
        // thread cannot both pass; whichever arrives first is kept.
        if (state != null && state != InstallerState.STARTED) {
            return;
        }
        state = newState;
        // Posting keeps monitor calls on the main thread, in dispatch order.
        mainHandler.post(() -> {
            for (InstallerMonitor monitor : monitors) {
                monitor.onInstallerStateChanged(this, newState);
            }
        });
    }
}
