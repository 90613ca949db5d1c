package de.ixlavan.sophia.stubs;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.ixlavan.sophia.player.DefaultMediaPlayerService;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.service.InstallerService;
import de.ixlavan.sophia.service.download.DownloadService;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Android host's part in binding services, which Robolectric leaves out: it
 * creates each of the app's services and answers bindService for it with the service's binder.
 * The services are held here, because their binders hold them weakly. Before it creates them it
 * sends, as Android's system does, the sticky connectivity broadcast (the active network that
 * ConnectivityManager answers) and the sticky battery broadcast (a level with its scale).
 */
public final class AndroidHost {

    private static final Map<Class<?>, Service> services = new LinkedHashMap<>();

    private AndroidHost() {
    }

    /** Sends the sticky broadcasts, then creates the services, each after those it binds itself. */
    public static void startServices() {
        services.clear();
        Application application = RuntimeEnvironment.getApplication();
        application.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                application.getSystemService(ConnectivityManager.class).getActiveNetworkInfo()));
        application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        for (Class<? extends Service> serviceClass : new Class[] {ContentService.class, DownloadService.class,
                InstallerService.class, DefaultMediaPlayerService.class}) {
            Intent intent = new Intent(application, serviceClass);
            Service service = Robolectric.buildService(serviceClass, intent).create().get();
            services.put(serviceClass, service);
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(application, serviceClass), service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    public static <S extends Service> S getService(Class<S> serviceClass) {
        return (S) services.get(serviceClass);
    }
}
