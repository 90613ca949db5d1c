/*
 * Adapts ServiceConnection to services bound through LocalServiceBinder. On connect it unwraps the
 * service, stores it weakly and passes it to the consumer; on disconnect it drops the reference
 * before telling the consumer. getService and isConnected read the field into a local once, so a
 * disconnect cannot set it to null between the check and the use.
 */
package de.ixlavan.sophia.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.lang.ref.WeakReference;

public class LocalServiceConnection <S> implements ServiceConnection {

    private WeakReference<S> serviceRef;

    private final ServiceConsumer<S> consumer;

    public LocalServiceConnection(ServiceConsumer<S> consumer) {
        this.consumer = consumer;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        S boundService = ((LocalServiceBinder<S>) service).getService();
        setService(boundService);
        consumer.onServiceConnected(boundService);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        serviceRef = null;
        consumer.onServiceDisconnected();
    }

    /**
     * A null service clears the reference, so isConnected stays false.
     */
    protected void setService(S service) {
        if (service != null) {
            this.serviceRef = new WeakReference<>(service);
        } else {
            this.serviceRef = null;
        }
    }

    public S getService() {
        WeakReference<S> ref = this.serviceRef;
        if (ref != null) {
            return ref.get();
        } else {
            return null;
        }
    }

    public boolean isConnected() {
        WeakReference<S> ref = this.serviceRef;
        return (ref != null && ref.get() != null);
    }

    protected ServiceConsumer<S> getConsumer() {
        return consumer;
    }
}
