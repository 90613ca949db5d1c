/*
 * Holds the overlay settings that ModelUtil.getOverlayConfig builds, in objects with final fields:
 * one optional config per section plus an optional label list. Each section class carries a
 * DEFAULTS instance that supplies the values a partial JSON section leaves out. The enums list the
 * names that the JSON strings must match exactly.
 */
package de.ixlavan.sophia.util;

import java.util.List;

/**
 * What the player overlay shows; a null section is not shown.
 */
public class OverlayConfig {

    /**
     * Matched against the controls section's buttons value; VISIBLE by default.
     */
    public enum ControlsButtonSetting {
        VISIBLE, HIDDEN
    }

    /**
     * Matched against the seekbar value; ENABLED by default.
     */
    public enum SeekbarSetting {
        ENABLED, DISABLED, HIDDEN
    }

    /**
     * Matched against the followUp type value; POPUP by default.
     */
    public enum FollowUpType {
        SIMPLE, POPUP
    }

    /**
     * Matched against a label's size value; NORMAL by default.
     */
    public enum LabelSize {
        MINI, NORMAL, LARGE, JUMBO
    }

    public final NavigationOverlayConfig navigation;
    public final VolumeOverlayConfig volume;
    public final ControlsOverlayConfig controls;
    public final FollowUpOverlayConfig followUp;
    /**
     * Null without a labels array; otherwise one entry per array element, in array order.
     */
    public final List<OverlayLabelConfig> labels;

    public OverlayConfig(NavigationOverlayConfig navigation, VolumeOverlayConfig volume, ControlsOverlayConfig controls,
                         FollowUpOverlayConfig followUp, List<OverlayLabelConfig> labels) {
        this.navigation = navigation;
        this.volume = volume;
        this.controls = controls;
        this.followUp = followUp;
        this.labels = labels;
    }

    public static class NavigationOverlayConfig {
        /**
         * Used when the navigation section omits a key: title from the name attribute,
         * auto-hidden.
         */
        public static final NavigationOverlayConfig DEFAULTS = new NavigationOverlayConfig("name", true);

        /** The presentation attribute shown as title. */
        public final String titleProperty;
        public final boolean autoHide;

        public NavigationOverlayConfig(String titleProperty, boolean autoHide) {
            this.titleProperty = titleProperty;
            this.autoHide = autoHide;
        }
    }

    public static class VolumeOverlayConfig {
        /**
         * The volume section auto-hides unless it sets autoHide false.
         */
        public static final VolumeOverlayConfig DEFAULTS = new VolumeOverlayConfig(true);

        public final boolean autoHide;

        public VolumeOverlayConfig(boolean autoHide) {
            this.autoHide = autoHide;
        }
    }

    public static class ControlsOverlayConfig {
        /**
         * By default the controls auto-hide, with visible buttons and an enabled seekbar.
         */
        public static final ControlsOverlayConfig DEFAULTS = new ControlsOverlayConfig(true, ControlsButtonSetting.VISIBLE, SeekbarSetting.ENABLED);

        public final boolean autoHide;
        public final ControlsButtonSetting buttonSetting;
        public final SeekbarSetting seekbarSetting;

        public ControlsOverlayConfig(boolean autoHide, ControlsButtonSetting buttonSetting, SeekbarSetting seekbarSetting) {
            this.autoHide = autoHide;
            this.buttonSetting = buttonSetting;
            this.seekbarSetting = seekbarSetting;
        }
    }

    public static class FollowUpOverlayConfig {
        /** Shown when the playback completes, and not hidden with the other controls. */
        public static final FollowUpOverlayConfig DEFAULTS = new FollowUpOverlayConfig(false, true, FollowUpType.POPUP);

        public final boolean autoHide;
        public final boolean autoShow;
        public final FollowUpType type;

        public FollowUpOverlayConfig(boolean autoHide, boolean autoShow, FollowUpType type) {
            this.autoHide = autoHide;
            this.autoShow = autoShow;
            this.type = type;
        }
    }

    public static class OverlayLabelConfig {
        /**
         * Defaults to name when the label omits attribute.
         */
        public final String attributeName;
        public final LabelSize size;
        /**
         * An ARGB color int as Color.parseColor returns it; white by default.
         */
        public final int color;
        /**
         * Defaults to 1 when the label omits maxLines.
         */
        public final int maxLines;
        public final boolean autoHide;

        public OverlayLabelConfig(String attributeName, LabelSize size, int color, int maxLines, boolean autoHide) {
            this.attributeName = attributeName;
            this.size = size;
            this.color = color;
            this.maxLines = maxLines;
            this.autoHide = autoHide;
        }
    }
}
