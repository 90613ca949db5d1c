package de.ixlavan.sophia.player;

/**
 * Media information, for e.g. for showing a app notification
 */
public interface MediaInfo {
    String getName();

    /**
     * CharSequence rather than String, so styled text can be returned.
     */
    CharSequence getDescription();
}
