/*
 * Keeps installed content versions on internal storage and hands out their documents. Each version
 * is unpacked into content/<id>/<version> under the app's files directory, and counts as installed
 * once that folder holds the document's database file. installContent unpacks a zip package there,
 * and getInstalledContentVersions scans the folders. getDocument opens a Document on first request
 * and caches it in a map that removeContent and onDestroy also use, under this service's lock;
 * both close whatever they take out of it.
 */
package de.ixlavan.sophia.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Bound service for the installed content. Each content version lives unpacked in
 * files/content/id/version/; its document is opened once and kept open.
 */
public class ContentService extends Service {

    private static final String CONTENT_DIRECTORY = "content";

    /**
     * Documents opened so far. Every access holds this service's monitor, through synchronized
     * methods or a synchronized block.
     */
    private final Map<DocumentIdentifier, Document> documents = new HashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<>(this);
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        // Closes each cached document before the map is cleared, so no document stays open after
        // the service ends.
        for (Document document : documents.values()) {
            document.close();
        }
        documents.clear();
    }

    /**
     * The open document, or null if its content is not installed.
     */
    public synchronized Document getDocument(DocumentIdentifier documentIdentifier) {
        Document document = documents.get(documentIdentifier);
        if (document == null) {
            File directory = getContentDirectory(documentIdentifier.getContentIdentifier());
            // Without the database file nothing is opened or cached, so a later call checks the
            // disk again.
            if (!new File(directory, Document.DATABASE_FILE).exists()) {
                return null;
            }
            document = new Document(documentIdentifier, directory);
            documents.put(documentIdentifier, document);
        }
        return document;
    }

    public ContentIdentifier[] getInstalledContentVersions(int id) {
        List<ContentIdentifier> versions = new ArrayList<>();
        // Lists content/<id>/. listFiles returns null when that folder does not exist, which gives
        // an empty array.
        File[] directories = new File(new File(getFilesDir(), CONTENT_DIRECTORY), String.valueOf(id)).listFiles();
        if (directories != null) {
            for (File directory : directories) {
                if (new File(directory, Document.DATABASE_FILE).exists()) {
                    // Folder names are version numbers: folder "3" under id 7 gives
                    // ContentIdentifier(7, 3). A name that is not an integer makes parseInt throw
                    // NumberFormatException.
                    versions.add(new ContentIdentifier(id, Integer.parseInt(directory.getName())));
                }
            }
        }
        return versions.toArray(new ContentIdentifier[0]);
    }

    /**
     * Closes the version's document and deletes its files.
     */
    public void removeContent(ContentIdentifier contentIdentifier) {
        // Only the cache update and close hold the lock. The recursive delete runs outside it, so
        // lookups are not held up while files go.
        synchronized (this) {
            // Looks the cached document up by a DocumentIdentifier built from this content
            // identifier.
            Document document = documents.remove(new DocumentIdentifier(contentIdentifier));
            if (document != null) {
                document.close();
            }
        }
        delete(getContentDirectory(contentIdentifier));
    }

    /**
     * Unpacks a downloaded content package as the given version; a failed unpack leaves it not
     * installed.
     */
    public void installContent(ContentIdentifier contentIdentifier, File packageFile) throws IOException {
        File directory = getContentDirectory(contentIdentifier);
        ZipFile zip = new ZipFile(packageFile);
        try {
            // Entries are written in zip order, each resolved against the version's directory.
            for (ZipEntry entry : Collections.list(zip.entries())) {
                File file = new File(directory, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made first, because a zip may list a file without, or before,
                // its directory entry.
                file.getParentFile().mkdirs();
                // Copies the entry in 8 KB chunks. Both streams close even when a read or write
                // throws.
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        } catch (IOException e) {
            // Deletes whatever was unpacked, and closes any cached document for this version, then
            // rethrows so the caller sees the failure.
            removeContent(contentIdentifier);
            throw e;
        } finally {
            // Closes the package in every case: after success, after cleanup, or on any other
            // exception.
            zip.close();
        }
    }

    private File getContentDirectory(ContentIdentifier contentIdentifier) {
        // Builds files/content/<id>/<version>; for example, id 7 version 3 gives content/7/3 under
        // getFilesDir().
        return new File(getFilesDir(), CONTENT_DIRECTORY + "/" + contentIdentifier.id + "/" + contentIdentifier.version);
    }

    /**
     * Deletes depth first, because File.delete does not remove a non-empty directory. For a plain
     * file, listFiles returns null and only the file itself is deleted.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
