/*
 * Turns connectivity broadcasts into one boolean for subclasses: true only when an active network
 * exists and reports connected. Broadcasts with other actions are ignored.
 */
package de.ixlavan.sophia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected whenever connectivity changes.
 */
public abstract class ConnectivityBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = manager.getActiveNetworkInfo();
            // No active network counts as not connected.
            onConnectionStateChanged(network != null && network.isConnected());
        }
    }

    public abstract void onConnectionStateChanged(boolean isConnectionAvailable);
}
