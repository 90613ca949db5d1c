/*
 * Hosts the DownloadPool and a DownloadQueueProcessor on a dedicated HandlerThread, and clients
 * bind to it locally through LocalServiceBinder. Connectivity broadcasts are passed to the
 * processor, which starts with no connection and stays idle until the receiver reports one. Queue
 * calls add requests to the pool, and the pool's listener starts processing. When the queue
 * empties, the service stops itself.
 */
package de.ixlavan.sophia.service.download;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.HandlerThread;
import android.os.IBinder;

import de.ixlavan.sophia.app.ConnectivityBroadcastReceiver;
import de.ixlavan.sophia.service.LocalServiceBinder;
import de.ixlavan.sophia.util.RemoteFileInfo;

public class DownloadService extends Service{

    private DownloadPool pool;
    private HandlerThread workerThread;
    private DownloadQueueProcessor downloadProcessor;
    private ConnectivityBroadcastReceiver connectivityReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        // The pool is given the app's external cache directory.
        this.pool = new DownloadPool(getExternalCacheDir());

        this.workerThread = new HandlerThread("Download worker");
        this.workerThread.start();

        this.downloadProcessor = new DownloadQueueProcessor(
                workerThread.getLooper(),
                this.pool,
                new DownloadQueueProcessor.DownloadQueueCompleteListener() {
                    @Override
                    public void onDownloadQueueComplete() {
                        DownloadService.this.stopSelf();
                    }
                });

        this.connectivityReceiver = new ConnectivityBroadcastReceiver() {
            @Override
            public void onConnectionStateChanged(boolean isConnectionAvailable) {
                DownloadService.this.setNetworkConnected(isConnectionAvailable);
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Connectivity changes reach the processor only through this receiver.
        registerReceiver(this.connectivityReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.connectivityReceiver);
        this.connectivityReceiver = null;

        // The stop flag is set before the thread quits. quit discards pending messages, and a loop
        // that is already running ends at its next check.
        this.downloadProcessor.stopProcessing();
        this.workerThread.quit();

        this.workerThread = null;
        this.downloadProcessor = null;
        this.pool = null;
    }

    @Override
    public IBinder onBind(Intent intent) {

        return new LocalServiceBinder<>(this);
    }

    void setNetworkConnected(boolean networkConnected) {
        this.downloadProcessor.setConnectionAvailable(networkConnected);
    }

    public DownloadProxy queue(RemoteFileInfo fi) {
        // A plain request with no second argument is queued, and the pool returns the proxy for
        // it.
        return this.pool.addRequest(new DownloadRequest(fi, null));
    }


    public void queue(DownloadRequest request) {
        this.pool.addRequest(request);
    }


    public DownloadProxy getDownloadProxy(String remoteLocation) {
        // Looks up a queued download by its URL string through the pool.
        return this.pool.findDownloadForURL(remoteLocation);
    }
}
