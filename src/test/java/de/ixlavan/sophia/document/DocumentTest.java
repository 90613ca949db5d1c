/*
 * Exercises the document loaded from the sample package. It covers the finders by attribute and by
 * identifier, navigation along relations in both directions, loading of attributes and relations
 * on first use, lookup of subtypes through a base class, and texts that change with the active
 * language. Before each test, setUp installs the sample again through SampleContent.install, so no
 * test depends on state left by another.
 */
package de.ixlavan.sophia.document;

import static org.junit.Assert.*;

import de.ixlavan.sophia.SampleContent;
import de.ixlavan.sophia.model.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DocumentTest {

    private Document document;

    @Before
    public void setUp() throws Exception {
        // The 1000 ms media duration only matters for presentations that play media; these tests
        // only read the document.
        document = SampleContent.install(1000);
    }

    /**
     * Collects the ids of the given models and sorts them, so relation lists compare without
     * depending on the order they come back in; children with ids 13, 2 and 3 become [2, 3, 13].
     */
    static List<Integer> ids(List<? extends ModelProxy> models) {
        List<Integer> ids = new ArrayList<>();
        for (ModelProxy model : models) {
            ids.add(model.getId());
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void findersAndRelationsGiveOneInstancePerRow() {
        SACOContainer tour = document.findFirst(SACOContainer.class, "id", 1);
        assertEquals(Arrays.asList(2, 3, 13), ids(tour.getChildren()));
        SACOGuidingPresentation intro = tour.getIntroPresentation();
        // assertSame checks identity, not equality: the row reached through the relation and the
        // row found by the finder must be the same proxy object.
        assertSame(intro, document.findFirst(SACOGuidingPresentation.class, "id", 10));
        assertSame(tour, intro.getIntroContainers().get(0));
        // findByIdentifier matches the identifier string, not the numeric id, and returns a base
        // type, so the result is cast.
        SACOExhibit vase = (SACOExhibit) document.findByIdentifier("300");
        assertTrue(tour.getChildren().contains(vase));
        assertSame(tour, vase.getParentContainer());
        SACOStandardPresentation film = document.findFirst(SACOStandardPresentation.class, "identifier", "301");
        assertEquals(Arrays.asList(11, 12), ids(vase.getPresentations()));
        assertTrue(vase.getPresentations().contains(film));
        assertEquals(Collections.singletonList(vase), film.getExhibits());
        assertSame(film, film.getPresentable().getPresentation());
        assertEquals("media/video.mp4", ((SACOPVideo) film.getPresentable()).getVideoTrack().getFile());
    }

    @Test
    public void loadsAttributesAndRelationsOnFirstUse() {
        SACOExhibit vase = document.findFirst(SACOExhibit.class, "id", 3);
        // A freshly found proxy has loaded neither attributes nor relations; reading the display
        // name loads the attributes only.
        assertFalse(vase.areAttributesInited());
        assertFalse(vase.isRelationInited("presentations"));
        assertEquals("Vase", vase.getDisplayName());
        assertTrue(vase.areAttributesInited());
        assertFalse(vase.isRelationInited("presentations"));
        assertEquals(2, vase.getPresentations().size());
        assertTrue(vase.isRelationInited("presentations"));
        // Relations load one at a time: loading presentations leaves image unloaded until getImage
        // is called.
        assertFalse(vase.isRelationInited("image"));
        assertEquals("image-2", vase.getImage().getIdentifier());
        // isFullyLoaded stays false until the parent container relation is read as well; only
        // after that does it turn true.
        assertFalse(vase.isFullyLoaded());
        assertNotNull(vase.getParentContainer());
        assertTrue(vase.isFullyLoaded());
        // relations first: fully loaded only with the attributes
        SACOContainer room = (SACOContainer) document.findByIdentifier("200");
        // initRelations loads the relations without the attributes, so the room counts as fully
        // loaded only once getDisplayName has loaded them too.
        room.initRelations();
        assertFalse(room.isFullyLoaded());
        assertEquals(Arrays.asList(11, 12), ids(room.getChildren()));
        assertEquals("Raum 1", room.getDisplayName());
        assertTrue(room.isFullyLoaded());
        assertTrue(room.getPrimaryAccessModule() instanceof SACOKeypadAccess);
    }

    @Test
    public void findsSubtypesThroughBaseClassAndNullForUnknown() {
        assertTrue(document.findFirst(SACOContainer.class, "identifier", "200") instanceof SACOExhibitContainer);
        SACOPresentation extra = document.findFirst(SACOPresentation.class, "id", 13);
        assertTrue(extra instanceof SACOAdditionalPresentation);
        assertSame(extra, document.findByIdentifier("400"));
        // Row 3 is an exhibit, so the finder typed to containers gives null rather than a proxy of
        // the wrong type.
        assertNull(document.findFirst(SACOContainer.class, "id", 3));
        assertNull(document.findByIdentifier("999"));
    }

    @Test
    public void textsFollowTheActiveLanguage() {
        SACOContainer tour = document.findFirst(SACOContainer.class, "id", 1);
        SACOEntity room = document.findByIdentifier("200");
        // Under "en" the tour shows English texts while the room still reads "Raum 1"; after "fr"
        // the tour shows "Rundgang" again.
        document.activateLanguageByCode("en");
        assertEquals("Tour", tour.getDisplayName());
        assertEquals("A tour through the collection.", tour.getDescription());
        assertEquals("Raum 1", room.getDisplayName());
        document.activateLanguageByCode("fr");
        assertEquals("Rundgang", tour.getDisplayName());
    }
}
