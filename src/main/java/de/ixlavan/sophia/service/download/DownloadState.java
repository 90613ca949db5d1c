/*
 * Download lifecycle states; the pool starts only downloads still QUEUED.
 */
package de.ixlavan.sophia.service.download;

public enum DownloadState {
    QUEUED, STARTED, PAUSED, COMPLETE, CANCELLED
}
