package de.ixlavan.sophia.widget;

/**
 * Pauses and resumes an automatic image switch.
 */
public interface ImageSwitchController {
    void pauseImageSwitch();

    void resumeImageSwitch();
}
