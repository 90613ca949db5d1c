package de.ixlavan.sophia.service;

/**
 * Told when a bound service connects and disconnects.
 */
public interface ServiceConsumer<S> {
    void onServiceConnected(S service);

    void onServiceDisconnected();
}
