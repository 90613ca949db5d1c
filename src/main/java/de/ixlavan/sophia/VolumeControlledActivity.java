/*
 * Consumes the two volume keys and moves the level by one step through a VolumeController created
 * on first use. The controller clamps the level to its range and notifies its listeners. Because
 * the key is consumed, the system's own volume handling does not run. Every other key goes to the
 * base class.
 */
package de.ixlavan.sophia;

import android.view.KeyEvent;

import de.ixlavan.sophia.audio.VolumeController;

/**
 * The hardware volume keys change the volume of the stream the media player plays on.
 */
public abstract class VolumeControlledActivity extends SOPHiABaseActivity {

	private VolumeController volumeController;

	public VolumeController getVolumeController() {
		if (volumeController == null) {
			volumeController = new VolumeController(this);
		}
		return volumeController;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				getVolumeController().setVolume(getVolumeController().getVolume() + 1);
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				getVolumeController().setVolume(getVolumeController().getVolume() - 1);
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
}
