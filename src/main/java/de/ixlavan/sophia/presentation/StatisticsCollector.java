/*
 * Appends one tab-separated line per playback event to a file in the app's private files
 * directory, opening and closing it for every event. A failed write is only logged, so the
 * playback that reported the event never sees the error.
 */
package de.ixlavan.sophia.presentation;

import android.content.Context;
import android.util.Log;

import de.ixlavan.sophia.document.DocumentIdentifier;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Records each playback event of a presentation as a line of the statistics file: time, content,
 * presentation identifier and event, separated by tabs.
 */
public class StatisticsCollector implements PlaybackStateListener {

    private static final String LOG_TAG = "StatisticsCollector";

    public static final String STATISTICS_FILE = "statistics.log";

    private final Context context;
    private final DocumentIdentifier documentIdentifier;
    private final String presentationIdentifier;

    public StatisticsCollector(Context context, DocumentIdentifier documentIdentifier, String presentationIdentifier) {
        // Keeping the application context stops the collector from holding on to a screen's
        // context.
        this.context = context.getApplicationContext();
        this.documentIdentifier = documentIdentifier;
        this.presentationIdentifier = presentationIdentifier;
    }

    private void record(String event) {
        File file = new File(context.getFilesDir(), STATISTICS_FILE);
        // Append mode keeps the earlier lines, and try-with-resources closes the writer even when
        // the write fails.
        try (Writer writer = new FileWriter(file, true)) {
            // The document identifier prints through its toString, which is the content
            // identifier's text.
            writer.write(System.currentTimeMillis() + "\t" + documentIdentifier + "\t" + presentationIdentifier + "\t" + event + "\n");
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to record " + event, e);
        }
    }

    @Override
    public void onPlaybackStarted() {
        record("started");
    }

    @Override
    public void onPlaybackComplete() {
        record("complete");
    }

    @Override
    public void onPlaybackSkipped() {
        record("skipped");
    }

    @Override
    public void onPlaybackCanceled() {
        record("canceled");
    }

    @Override
    public void onPlaybackError() {
        record("error");
    }

    /**
     * Not part of the listener interface, so callers invoke it directly.
     */
    public void onAssetMissing() {
        record("asset missing");
    }
}
