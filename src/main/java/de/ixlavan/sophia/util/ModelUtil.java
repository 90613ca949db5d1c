/*
 * Reads display settings from the JSON properties of model entities. A null entity reads as an
 * empty object, so every getter falls back to its default. Flags and strings come straight from
 * the JSON through opt methods. getOverlayConfig turns the nested overlay object into an
 * OverlayConfig tree, filling each absent value from the matching section's DEFAULTS. A shared
 * comparator orders entities, and RoutingUtils uses it to pick an exhibit's first presentation.
 */
package de.ixlavan.sophia.util;

import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;

import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.util.OverlayConfig.ControlsOverlayConfig;
import de.ixlavan.sophia.util.OverlayConfig.FollowUpOverlayConfig;
import de.ixlavan.sophia.util.OverlayConfig.NavigationOverlayConfig;
import de.ixlavan.sophia.util.OverlayConfig.VolumeOverlayConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Reads the settings that entities keep in their properties.
 */
public class ModelUtil {

    /** By position, then by id. */
    public static final Comparator<SACOEntity> DEFAULT_ENTITY_COMPARATOR = (entity1, entity2) ->
            entity1.getPosition() != entity2.getPosition() ?
                    Integer.compare(entity1.getPosition(), entity2.getPosition()) : entity1.getId().compareTo(entity2.getId());

    /**
     * A null entity gives an empty object, so callers get false, null or an empty string instead
     * of a NullPointerException.
     */
    private static JSONObject getProperties(SACOEntity entity) {
        return entity == null ? new JSONObject() : entity.getProperties();
    }

    public static boolean isLandscapeOrientationForced(SACOEntity entity) {
        // optString returns an empty string when the key is absent, so only the exact value
        // landscape forces landscape.
        return "landscape".equals(getProperties(entity).optString("orientation"));
    }

    public static boolean isAutoRotationEnabled(SACOEntity entity) {
        // Absent reads as false; org.json's optBoolean also accepts the string "true" in any case.
        return getProperties(entity).optBoolean("autoRotation");
    }

    /** "list", "keypad", the identifier of an attach access, or null. */
    public static String getSecondaryAccessModule(SACOContainer container) {
        // The null fallback keeps a missing setting apart from an empty string.
        return getProperties(container).optString("secondaryAccessModule", null);
    }

    public static String getLocationDescription(SACOEntity entity) {
        return getProperties(entity).optString("location", null);
    }

    /**
     * Absent or non-boolean values read as false, as in the flags around it.
     */
    public static boolean isSwipeEnabled(SACOEntity entity) {
        return getProperties(entity).optBoolean("swipe");
    }

    public static boolean isZoomEnabled(SACOEntity entity) {
        return getProperties(entity).optBoolean("zoom");
    }

    public static boolean isDecorationEnabled(SACOEntity entity) {
        return getProperties(entity).optBoolean("decoration");
    }

    /** The name, description or identifier, else the property of that name. */
    public static String getAttribute(String name, SACOPresentation presentation) {
        // The three fixed names map to getters. Any other name, such as room, is looked up in the
        // properties and gives null when absent.
        switch (name) {
            case "name":
                return presentation.getDisplayName();
            case "description":
                return presentation.getDescription();
            case "identifier":
                return presentation.getIdentifier();
            default:
                return getProperties(presentation).optString(name, null);
        }
    }

    /**
     * The overlay property: a section that is missing is not shown, a value that is missing takes
     * the section's default. Null without an overlay property.
     */
    public static OverlayConfig getOverlayConfig(SACOEntity entity) {
        // A missing overlay, or one that is not a JSON object, gives null instead of a config with
        // defaults.
        JSONObject overlay = getProperties(entity).optJSONObject("overlay");
        if (overlay == null) {
            return null;
        }
        JSONObject navigation = overlay.optJSONObject("navigation");
        JSONObject volume = overlay.optJSONObject("volume");
        JSONObject controls = overlay.optJSONObject("controls");
        JSONObject followUp = overlay.optJSONObject("followUp");
        JSONArray labelArray = overlay.optJSONArray("labels");

        // Null when there is no labels array; an empty list when the array is present but empty.
        List<OverlayConfig.OverlayLabelConfig> labels = null;
        if (labelArray != null) {
            labels = new ArrayList<>();
            for (int i = 0; i < labelArray.length(); i++) {
                JSONObject label = labelArray.optJSONObject(i);
                // Each label defaults to the name attribute, NORMAL size, white, one line and
                // auto-hide. A size that is not a LabelSize name makes valueOf throw, and an
                // unparsable color makes parseColor throw.
                labels.add(new OverlayConfig.OverlayLabelConfig(
                        label.optString("attribute", "name"),
                        OverlayConfig.LabelSize.valueOf(label.optString("size", "NORMAL")),
                        Color.parseColor(label.optString("color", "#ffffff")),
                        label.optInt("maxLines", 1),
                        label.optBoolean("autoHide", true)));
            }
        }

        // A section is built only when its object exists, and each absent key takes that section's
        // DEFAULTS value. For example, controls {"seekbar":"HIDDEN"} gives autoHide true, buttons
        // VISIBLE and seekbar HIDDEN. Enum values must match the constant names exactly, in upper
        // case.
        return new OverlayConfig(
                navigation == null ? null : new NavigationOverlayConfig(
                        navigation.optString("titleProperty", NavigationOverlayConfig.DEFAULTS.titleProperty),
                        navigation.optBoolean("autoHide", NavigationOverlayConfig.DEFAULTS.autoHide)),
                volume == null ? null : new VolumeOverlayConfig(
                        volume.optBoolean("autoHide", VolumeOverlayConfig.DEFAULTS.autoHide)),
                controls == null ? null : new ControlsOverlayConfig(
                        controls.optBoolean("autoHide", ControlsOverlayConfig.DEFAULTS.autoHide),
                        OverlayConfig.ControlsButtonSetting.valueOf(controls.optString("buttons", ControlsOverlayConfig.DEFAULTS.buttonSetting.name())),
                        OverlayConfig.SeekbarSetting.valueOf(controls.optString("seekbar", ControlsOverlayConfig.DEFAULTS.seekbarSetting.name()))),
                followUp == null ? null : new FollowUpOverlayConfig(
                        followUp.optBoolean("autoHide", FollowUpOverlayConfig.DEFAULTS.autoHide),
                        followUp.optBoolean("autoShow", FollowUpOverlayConfig.DEFAULTS.autoShow),
                        OverlayConfig.FollowUpType.valueOf(followUp.optString("type", FollowUpOverlayConfig.DEFAULTS.type.name()))),
                labels);
    }
}
