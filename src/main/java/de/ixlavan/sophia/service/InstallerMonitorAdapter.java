package de.ixlavan.sophia.service;

/**
 * An installer monitor that ignores everything; override what matters.
 */
public class InstallerMonitorAdapter implements InstallerMonitor {
    @Override
    public void onInstallerStateChanged(Installer installer, Installer.InstallerState state) {
    }

    @Override
    public void onInstallerProgress(Installer installer, long progress, long size) {
    }
}
