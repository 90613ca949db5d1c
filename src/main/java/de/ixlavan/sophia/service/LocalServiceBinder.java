/*
 * Binder returned from onBind that hands the bound service to clients in the same process. It
 * holds the service weakly, so getService can return null.
 */
package de.ixlavan.sophia.service;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class LocalServiceBinder<S> extends Binder {

        private final WeakReference<S> serviceRef;

        public LocalServiceBinder(S service) {
            serviceRef = new WeakReference<S>(service);
        }

        public S getService() {
            return serviceRef.get();
        }

    }
