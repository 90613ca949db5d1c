package de.ixlavan.sophia;

import org.robolectric.shadows.ShadowMediaPlayer;

import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.stubs.AndroidHost;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sample content package (stubs/content), installed as the app's services see it.
 */
public final class SampleContent {

    public static final ContentIdentifier CONTENT = new ContentIdentifier(1, 1);

    public static final DocumentIdentifier DOCUMENT = new DocumentIdentifier(CONTENT);

    public static File packageFile() {
        return new File(System.getProperty("sample.package"), "sample-1-1.zip");
    }

    /** Starts the app's services and installs the sample; media play for the given milliseconds. */
    public static Document install(int mediaDuration) throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(mediaDuration, 0));
        AndroidHost.startServices();
        ContentService contentService = AndroidHost.getService(ContentService.class);
        contentService.installContent(CONTENT, packageFile());
        return contentService.getDocument(DOCUMENT);
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
