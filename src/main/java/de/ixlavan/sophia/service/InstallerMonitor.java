package de.ixlavan.sophia.service;

/**
 * Follows an installer; called on the main thread.
 */
public interface InstallerMonitor {
    void onInstallerStateChanged(Installer installer, Installer.InstallerState state);

    void onInstallerProgress(Installer installer, long progress, long size);
}
