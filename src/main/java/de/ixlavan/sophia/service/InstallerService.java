/*
 * Keeps a registry of running installers keyed by content identifier and gives them access to the
 * content and download services. onCreate binds both services, and once both connections report
 * connected, servicesConnected is set and the waiting init listeners are called;
 * InstallerServiceConnection uses this to hold back its consumer until the service is usable.
 * Installers made by createInstaller carry internalMonitor, which puts them in the map on STARTED
 * and removes them on COMPLETE, CANCELLED or FAILED. upgrade and upgradeSilently both remove
 * installed versions other than the target: upgrade before installing, behind a dialog, and
 * upgradeSilently after a completed install.
 */
package de.ixlavan.sophia.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import de.ixlavan.sophia.StoreSettingsActivity;
import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.service.download.DownloadService;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class InstallerService extends Service {

    private static final String LOG_TAG = "InstallerService";

    /**
     * Guarded by its own monitor. It holds installers from STARTED until COMPLETE, CANCELLED or FAILED.
     */
    private HashMap<ContentIdentifier, Installer> installers;

    /**
     * After onCreate this only goes from false to true. It is volatile so isReady and
     * addOnServiceInitializedListener see the write without taking a lock.
     */
    private volatile boolean servicesConnected;

    private LocalServiceConnection<DownloadService> downloadServiceConnection;
    private LocalServiceConnection<ContentService> contentServiceConnection;
    private InstallerMonitor internalMonitor;

    /**
     * Attached only by upgradeSilently. When the installer reaches COMPLETE, every other installed
     * version of the same content id is removed; all other states are ignored.
     */
    private final InstallerMonitor upgradeCleaner = new InstallerMonitorAdapter(){
        @Override
        public void onInstallerStateChanged(Installer installer, Installer.InstallerState state) {
            if (state == Installer.InstallerState.COMPLETE) {
                removeOldContentVersions(installer.getContentIdentifier());
            }
        }

    };

    /**
     * Listeners are held weakly, so a queued entry does not keep its owner reachable. The queue is
     * emptied after each dispatch.
     */
    private final ConcurrentLinkedQueue<WeakReference<OnServiceInitializedListener>> initListeners = new ConcurrentLinkedQueue<>();

    /**
     * Notified once both the content and the download service are connected.
     */
    private interface OnServiceInitializedListener{
        void onServiceInitialized(InstallerService service);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that holds this service weakly;
        // InstallerServiceConnection unwraps it.
        return new LocalServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The map is created before anything is bound, because internalMonitor and every accessor
        // lock on this instance.
        this.installers = new HashMap<>();

        // Keeps the map limited to installers between STARTED and a terminal state. An installer
        // that has not started yet is not in the map, so two createInstaller calls for the same id
        // before either starts produce two separate instances.
        this.internalMonitor = new InstallerMonitorAdapter() {
            @Override
            public void onInstallerStateChanged(Installer installer, Installer.InstallerState state) {
                switch (state){
                    case STARTED:
                        addInstaller(installer);
                        break;
                    case COMPLETE:
                    case CANCELLED:
                    case FAILED:
                        removeInstaller(installer);
                        break;
                    default:
                        break;
                }
            }
        };

        // Both connection callbacks check the other connection, so whichever connects second sets
        // this flag.
        this.servicesConnected = false;

        this.contentServiceConnection = new LocalServiceConnection<>(new ServiceConsumer<ContentService>() {
            @Override
            public void onServiceConnected(ContentService service) {
                onContentServiceConnected();
            }

            @Override
            public void onServiceDisconnected() {
                System.out.println("Content service disconnected");
            }
        });
        // BIND_AUTO_CREATE starts ContentService if it is not running. The connection callback
        // arrives later, not during this call.
        bindService(new Intent(this, ContentService.class), contentServiceConnection, Context.BIND_AUTO_CREATE);

        this.downloadServiceConnection = new LocalServiceConnection<>(new ServiceConsumer<DownloadService>() {
            @Override
            public void onServiceConnected(DownloadService service) {
               onDownloadServiceConnected();
            }

            @Override
            public void onServiceDisconnected() {
                System.out.println("Download service disconnected");
            }
        });
        bindService(new Intent(this, DownloadService.class), downloadServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(LOG_TAG, "InstallerService.onDestroy called");

        // Listeners still waiting here are dropped without being called.
        this.initListeners.clear();

        // Every tracked installer is cancelled under the lock before the services they depend on
        // are unbound below.
        synchronized (installers) {
            for (Installer i : installers.values()) {
                i.cancelImmediately();
            }
        }
        this.installers.clear();

        // The null checks and the reset to null ensure each connection is unbound only once.
        if (this.downloadServiceConnection != null) {
            this.unbindService(this.downloadServiceConnection);
            this.downloadServiceConnection = null;
        }

        if (this.contentServiceConnection != null) {
            this.unbindService(this.contentServiceConnection);
            this.contentServiceConnection = null;
        }

    }

    public boolean hasInstaller(ContentIdentifier cid){
        synchronized (installers) {
            return installers.containsKey(cid);
        }
    }

    public Installer getInstaller(ContentIdentifier cid){
        synchronized (installers) {
            return installers.get(cid);
        }
    }

    /**
     * Returns the installer already running for this content id if there is one, and
     * ignoreCurrentState then has no effect. Otherwise it builds a new one with internalMonitor
     * attached. The new installer is not stored here; it enters the map only when it reports
     * STARTED.
     */
    public Installer createInstaller(AppConfig.TabContent tc, boolean ignoreCurrentState) {

        ContentIdentifier contentIdentifier = tc.getContentIdentifier();
        Installer newInstaller;
        synchronized (installers) {
            newInstaller = installers.get(contentIdentifier);
            if (newInstaller == null) {
                newInstaller = new Installer(tc, this, ignoreCurrentState);
                newInstaller.addInstallerMonitor(internalMonitor);
            }
        }
        return newInstaller;
    }

    private void addInstaller(Installer installer){
        synchronized (installers) {
            installers.put(installer.getContentIdentifier(), installer);
        }
    }

    private void removeInstaller(Installer installer){
        synchronized (installers) {
            installers.remove(installer.getContentIdentifier());
        }
    }

    /**
     * If the services are already connected, the listener is called right away on the caller's
     * thread. Otherwise it is stored weakly until dispatchServiceInitializedEvent runs.
     */
    void addOnServiceInitializedListener(OnServiceInitializedListener listener) {
        if (this.servicesConnected) {
            listener.onServiceInitialized(InstallerService.this);
        } else {
            synchronized (initListeners) {
                initListeners.add(new WeakReference<>(listener));
            }
        }
    }

    /**
     * Calls each listener that is still reachable, skipping collected ones, and then empties the
     * queue. After that, later registrations take the immediate branch in
     * addOnServiceInitializedListener.
     */
    private void dispatchServiceInitializedEvent() {
        synchronized (initListeners) {
            for (WeakReference<OnServiceInitializedListener> ref : initListeners) {
                OnServiceInitializedListener l = ref.get();
                if (l != null) {
                    l.onServiceInitialized(InstallerService.this);
                }
            }
            initListeners.clear();
        }
    }

    /**
     * Only the second of the two connection callbacks finds the other connection established, so
     * the event is dispatched once both are up. isConnected also requires the weakly held service
     * to still be reachable.
     */
    public void onContentServiceConnected() {
        if (this.downloadServiceConnection.isConnected()) {
            this.servicesConnected = true;
            dispatchServiceInitializedEvent();
        }
    }

    private void onDownloadServiceConnected() {
        if (this.contentServiceConnection.isConnected()) {
            this.servicesConnected = true;
            dispatchServiceInitializedEvent();
        }
    }

    public boolean isReady() {
        return this.servicesConnected;
    }

    /**
     * Returns null until the download connection is established, and again after it disconnects.
     */
    public DownloadService getDownloadService() {
        return this.downloadServiceConnection.getService();
    }

    public ContentService getContentService() {
        return this.contentServiceConnection.getService();
    }

    /**
     * Delays the consumer's onServiceConnected until InstallerService reports isReady. The service
     * holds the listener only weakly, so the initListener field is its strong reference and keeps
     * it from being collected before dispatch.
     */
    public static class InstallerServiceConnection extends LocalServiceConnection<InstallerService> {

        private OnServiceInitializedListener initListener;

        public InstallerServiceConnection(ServiceConsumer<InstallerService> consumer) {
            super(consumer);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // setService runs before the consumer is notified, so getService() inside the deferred
            // listener returns this instance.
            InstallerService is = ((LocalServiceBinder<InstallerService>) service).getService();
            setService(is);
            if (is.isReady()) {
                getConsumer().onServiceConnected(is);
            } else {
                initListener = new OnServiceInitializedListener() {
                    @Override
                    public void onServiceInitialized(InstallerService service) {
                        // Drops the strong reference once it has been used. onServiceDisconnected
                        // drops it as well, so a listener for a lost connection can be collected
                        // and dispatch will skip it.
                        InstallerServiceConnection.this.initListener = null;
                        getConsumer().onServiceConnected(getService());
                    }
                };

                is.addOnServiceInitializedListener(initListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            super.onServiceDisconnected(name);
            this.initListener = null;
        }
    }

    /**
     * createInstaller may return an installer that is already running for this id. The cleaner and
     * the caller's monitor are attached to whichever instance comes back, and then start is called
     * on it.
     */
    public void upgradeSilently(AppConfig.TabContent tc, InstallerMonitor monitor) {
        Installer installer = createInstaller(tc, false);
        installer.addInstallerMonitor(this.upgradeCleaner);
        installer.addInstallerMonitor(monitor);
        installer.start();
    }

    /**
     * Example: with target version 3 and installed versions 1, 2 and 3, versions 1 and 2 are
     * removed. The content service is looked up when this is called, not when the upgrade starts.
     */
    protected void removeOldContentVersions(ContentIdentifier targetId) {
        ContentService contentService = this.contentServiceConnection.getService();
        ContentIdentifier[] installedVersions = contentService.getInstalledContentVersions(targetId.id);
        for (ContentIdentifier installedId : installedVersions) {
            if (!targetId.equals(installedId)) {
                //installed version is not target version => remove!
                contentService.removeContent(installedId);
            }
        }
    }

    /**
     * Shows a non-cancelable delete dialog, removes the other installed versions on a background
     * thread, then dismisses the dialog on the main thread and starts an installer with
     * ignoreCurrentState true. The list of installed versions is captured before the task runs.
     */
    public void upgrade(FragmentActivity activity, final AppConfig.TabContent tc, final InstallerMonitor monitor) {
        final ContentService contentService = this.contentServiceConnection.getService();
        final ContentIdentifier targetId = tc.getContentIdentifier();
        final ContentIdentifier[] installedVersions = contentService.getInstalledContentVersions(targetId.id);

        final StoreSettingsActivity.DeleteDialog deleteDialog = new StoreSettingsActivity.DeleteDialog();
        deleteDialog.setCancelable(false);
        deleteDialog.show(activity.getSupportFragmentManager(), null);

        // wipe old files asynchronously
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                for (ContentIdentifier installedId : installedVersions) {
                    if (!targetId.equals(installedId)) {
                        //installed version is not target version => remove!
                        contentService.removeContent(installedId);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (deleteDialog != null) {
                    deleteDialog.dismiss();
                }
                // The installer is created only after the old files are gone, so the install does
                // not overlap the removal.
                Installer installer = createInstaller(tc, true);
                installer.addInstallerMonitor(monitor);
                installer.start();
            }
        };
        task.execute();

    }
}
