/*
 * Why a download attempt failed; DISK_IO cancels the download at once.
 */
package de.ixlavan.sophia.service.download;

public enum DownloadFailReason {
    DISK_IO, INTERRUPTED, INVALID_SERVER_RESPONSE
}
