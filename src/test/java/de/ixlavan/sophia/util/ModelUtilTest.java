/*
 * Tests ModelUtil's readers on a sample document installed before each test and on containers
 * whose properties come from inline JSON. It covers the landscape flag, the secondary access
 * module, overlay config parsing with section defaults, and the default entity comparator. Sorted
 * results are compared as lists of identifiers.
 */
package de.ixlavan.sophia.util;

import static org.junit.Assert.*;

import de.ixlavan.sophia.SampleContent;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.model.*;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelUtilTest {

    private Document document;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test reads the document from its own install call.
        document = SampleContent.install(1000);
    }

    private static SACOContainer withProperties(String json) {
        // The constructor gets null and 0, and only getProperties is overridden, so ModelUtil sees
        // exactly the JSON given.
        return new SACOContainer(null, 0) {
            @Override
            public JSONObject getProperties() {
                try {
                    return new JSONObject(json);
                } catch (Exception e) {
                    // Turns a parse failure into an unchecked AssertionError, which fails the
                    // test.
                    throw new AssertionError(e);
                }
            }
        };
    }

    @Test
    public void readsOrientationAndSecondaryModule() {
        assertTrue(ModelUtil.isLandscapeOrientationForced(withProperties("{\"orientation\": \"landscape\"}")));
        assertFalse(ModelUtil.isLandscapeOrientationForced(withProperties("{\"orientation\": \"portrait\"}")));
        assertEquals("keypad", ModelUtil.getSecondaryAccessModule(document.findFirst(SACOContainer.class, "id", 1)));
        assertEquals("plugin", ModelUtil.getSecondaryAccessModule(document.findFirst(SACOContainer.class, "id", 2)));
        // An object without the key yields null rather than a default.
        assertNull(ModelUtil.getSecondaryAccessModule(withProperties("{}")));
    }

    @Test
    public void parsesOverlayWithSectionDefaults() {
        // Entity 301 has no overlay config and gives null. Entity 400's parsed config is checked
        // field by field, section defaults included, and its labels stay null.
        assertNull(ModelUtil.getOverlayConfig(document.findByIdentifier("301")));
        OverlayConfig config = ModelUtil.getOverlayConfig(document.findByIdentifier("400"));
        assertEquals("name", config.navigation.titleProperty);
        assertTrue(config.navigation.autoHide);
        assertTrue(config.volume.autoHide);
        assertTrue(config.controls.autoHide);
        assertEquals(OverlayConfig.ControlsButtonSetting.VISIBLE, config.controls.buttonSetting);
        assertEquals(OverlayConfig.SeekbarSetting.HIDDEN, config.controls.seekbarSetting);
        assertFalse(config.followUp.autoHide);
        assertTrue(config.followUp.autoShow);
        assertEquals(OverlayConfig.FollowUpType.SIMPLE, config.followUp.type);
        assertNull(config.labels);
    }

    @Test
    public void comparatorOrdersByPositionThenId() {
        // Copied into an ArrayList so it can be sorted without touching the list the container
        // returns.
        List<SACOEntity> children = new ArrayList<>(document.findFirst(SACOContainer.class, "id", 1).getChildren());
        Collections.sort(children, ModelUtil.DEFAULT_ENTITY_COMPARATOR);
        assertEquals(Arrays.asList("300", "400", "200"), identifiers(children));
        List<SACOAStandardImage> images = document.findFirst(SACOPSingleImage.class, "id", 52).getImages();
        // Reversed first, so the expected order can only come from the comparator and not from the
        // order in which the images were stored.
        Collections.reverse(images);
        Collections.sort(images, ModelUtil.DEFAULT_ENTITY_COMPARATOR);
        assertEquals(Arrays.asList("image-3", "image-1", "image-2"), identifiers(images));
    }

    private static List<String> identifiers(List<? extends SACOEntity> entities) {
        List<String> identifiers = new ArrayList<>();
        for (SACOEntity entity : entities) {
            identifiers.add(entity.getIdentifier());
        }
        return identifiers;
    }
}
