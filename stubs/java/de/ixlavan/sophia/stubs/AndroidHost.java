package de.ixlavan.sophia.stubs;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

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
 * The services are held here, because their binders hold them weakly.
 */
public final class AndroidHost {

    private static final Map<Class<?>, Service> services = new LinkedHashMap<>();

    private AndroidHost() {
    }

    /** Creates the services, each after those it binds itself. */
    public static void startServices() {
        services.clear();
        Application application = RuntimeEnvironment.getApplication();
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
