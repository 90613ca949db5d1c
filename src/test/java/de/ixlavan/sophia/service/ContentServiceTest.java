/*
 * Tests installing, listing and removing versions of content through ContentService. It also
 * checks that an install that fails while unpacking leaves no version behind. The services are
 * started through AndroidHost, either by SampleContent.install or directly.
 */
package de.ixlavan.sophia.service;

import static org.junit.Assert.*;

import de.ixlavan.sophia.SampleContent;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.stubs.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ContentServiceTest {

    @Test
    public void listsAndRemovesInstalledVersions() throws Exception {
        Document document = SampleContent.install(1000);
        ContentService service = AndroidHost.getService(ContentService.class);
        // While a version is installed, getDocument returns the very document that install
        // returned.
        assertSame(document, service.getDocument(SampleContent.DOCUMENT));
        ContentIdentifier second = new ContentIdentifier(1, 2);
        // A second version, 1.2, is installed from the same package file. Versions are listed per
        // content id, so id 1 lists both versions in any order, which is why sets are compared,
        // and id 2 lists none.
        service.installContent(second, SampleContent.packageFile());
        assertEquals(new HashSet<>(Arrays.asList(SampleContent.CONTENT, second)),
                new HashSet<>(Arrays.asList(service.getInstalledContentVersions(1))));
        assertEquals(0, service.getInstalledContentVersions(2).length);

        service.removeContent(SampleContent.CONTENT);
        assertArrayEquals(new ContentIdentifier[] {second}, service.getInstalledContentVersions(1));
        // Removing 1.1 drops its document while 1.2 still opens with a root container.
        assertNull(service.getDocument(SampleContent.DOCUMENT));
        assertNotNull(service.getDocument(new DocumentIdentifier(second)).getRootContainer());
    }

    @Test
    public void failedUnpackLeavesVersionNotInstalled() throws Exception {
        AndroidHost.startServices();
        ContentService service = AndroidHost.getService(ContentService.class);
        File broken = new File(service.getCacheDir(), "broken.zip");
        // the database unpacks, then "a/b" cannot: "a" is a file
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(broken))) {
            // Each entry gets one byte. Because "a" is written as a file, unpacking cannot create
            // "a/b" under it.
            for (String name : new String[] {"document.sqlite", "a", "a/b"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(1);
            }
        }
        try {
            service.installContent(SampleContent.CONTENT, broken);
            fail();
        } catch (IOException expected) {
        }
        // The IOException reaches the caller, and the partly unpacked version is not listed as
        // installed.
        assertEquals(0, service.getInstalledContentVersions(1).length);
    }
}
