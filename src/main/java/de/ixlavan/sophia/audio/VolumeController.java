package de.ixlavan.sophia.audio;

import android.content.Context;
import android.media.AudioManager;
import android.widget.Toast;

import de.ixlavan.sophia.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Controls the volume of the stream the media player service plays on: the voice call stream when
 * audio goes to the earpiece, else the music stream.
 */
public class VolumeController {

    public interface VolumeChangeListener {
        boolean onVolumeChange(int volume);
    }

    private final Context context;
    private final AudioManager audioManager;
    private final int stream;
    private final List<VolumeChangeListener> listeners = new CopyOnWriteArrayList<>();
    private boolean customVolumeIndicatorEnabled = true;

    public VolumeController(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.stream = context.getResources().getBoolean(R.bool.use_earpiece_for_audio) ?
                AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
    }

    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(stream);
    }

    public int getVolume() {
        return audioManager.getStreamVolume(stream);
    }

    /**
     * Sets the level, within 0 and the maximum, and tells the listeners. While the custom
     * indicator is enabled the level is shown.
     */
    public void setVolume(int volume) {
        volume = Math.max(0, Math.min(volume, getMaxVolume()));
        audioManager.setStreamVolume(stream, volume, 0);
        for (VolumeChangeListener listener : listeners) {
            listener.onVolumeChange(volume);
        }
        if (customVolumeIndicatorEnabled) {
            Toast.makeText(context, context.getString(R.string.volume_level, volume, getMaxVolume()), Toast.LENGTH_SHORT).show();
        }
    }

    public void mute() {
        audioManager.adjustStreamVolume(stream, AudioManager.ADJUST_MUTE, 0);
    }

    public void unmute() {
        audioManager.adjustStreamVolume(stream, AudioManager.ADJUST_UNMUTE, 0);
    }

    public void addVolumeChangeListener(VolumeChangeListener listener) {
        listeners.add(listener);
    }

    public void removeVolumeChangeListener(VolumeChangeListener listener) {
        listeners.remove(listener);
    }

    public void setEnableCustomVolumeIndicator(boolean enabled) {
        customVolumeIndicatorEnabled = enabled;
    }
}
