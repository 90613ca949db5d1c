/*
 * Shared base for screens that play one presentation full screen and return its outcome as the
 * activity result. Presentation starts only when three things hold at once: the activity is
 * resumed, the content service is connected and the media player service is connected. Each of
 * these events calls attemptInitialization, so whichever comes last triggers onReadyToPresent.
 * Subclasses supply the presentation and a playback state adapter. The base builds the viewer,
 * forwards adapter state changes to handleState, and suspends and restores the player position
 * across pause and recreation through one ContentPlayerState.
 */
package de.ixlavan.sophia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.model.SACOPVideo;
import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.player.DefaultMediaPlayerService;
import de.ixlavan.sophia.player.MediaPlayerService;
import de.ixlavan.sophia.presentation.AssetNotAvailableException;
import de.ixlavan.sophia.presentation.PlaybackStateAdapter;
import de.ixlavan.sophia.presentation.PresentationInfo;
import de.ixlavan.sophia.presentation.PresentationMediaInfo;
import de.ixlavan.sophia.presentation.PresentationState;
import de.ixlavan.sophia.presentation.PresentationStateListener;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.widget.PresentableViewer;
import de.ixlavan.sophia.widget.StatefulContentPlayer;

import timber.log.Timber;

public abstract class BasePresentationActivity extends SOPHiADocumentActivity {

	private static final String LOG_TAG = BasePresentationActivity.class.getName();

	/**
	 * Key used for the incoming intent extra, the saved instance state and the result intent, each
	 * holding a PresentationInfo bundle.
	 */
	public static final String PRESENTATION_INFO = "BasePresentationActivity.presentationInfo";

	private static final String STATE_RECREATE_VIEWER = "recreateViewer";

	private PresentationInfo presentationInfo;

	private PresentableViewer viewer;

	/**
	 * Restored from saved state; it is true when a viewer existed at save time, so that
	 * createContentViewer builds one again.
	 */
	private boolean reCreateViewer = false;

	/**
	 * True between onResume and onPause; one of the three conditions checked by isReadyToPresent.
	 */
	private boolean onResumeCalled = false;

	/**
	 * Holds the player position between suspend and restore; it is reset when the viewer is
	 * cleaned up.
	 */
	private StatefulContentPlayer.ContentPlayerState playerState;

	/**
	 * Set on each resume and cleared after the first suspend, so onPause and onSaveInstanceState
	 * together suspend the player only once per resume.
	 */
	private boolean savePlayerState = false;

	private PresentationStateListener presentationStateListener;

	private LocalServiceConnection<MediaPlayerService> mediaPlayerServiceConnection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Bound first so the connection can arrive while the rest of setup runs; its callback only
		// presents once isReadyToPresent holds.
		bindMediaPlayerService();

		if (AppState.inMuseumMode(this)) {
			forceFullscreen();
		}

		// A black placeholder fills the screen until createPresentableViewer replaces it with the
		// viewer.
		View view = new View(BasePresentationActivity.this);
		view.setBackgroundColor(Color.BLACK);
		setContentView(view);

		if (savedInstanceState == null) {
			Bundle presentationInfoBundle = getIntent().getBundleExtra(PRESENTATION_INFO);
			presentationInfo = PresentationInfo.fromBundle(presentationInfoBundle);
			// A negative id means there is no usable presentation; the screen finishes with an
			// error result and skips the rest of setup.
			if (presentationInfo.id < 0) {
				handleState(PresentationState.ERROR);
				return;
			}
		} else {
			// On recreation the info comes from the saved state, not from the intent.
			presentationInfo = PresentationInfo.fromBundle(savedInstanceState.getBundle(PRESENTATION_INFO));
		}

		// Forwards each adapter state change to handleState, which sets the result and finishes
		// the screen; errors are logged first.
		presentationStateListener = new PresentationStateListener() {
			@Override
			public void onStateChange(PresentationState state) {
				if (state == PresentationState.ERROR) {
					Log.e(LOG_TAG, String.format("An error occured while presenting '%s'", getPresentation().getIdentifier()));
				}
				handleState(state);
			}
		};

		playerState = new StatefulContentPlayer.ContentPlayerState();
		if (savedInstanceState != null) {
			playerState.restoreFrom(savedInstanceState);
			reCreateViewer = savedInstanceState.getBoolean(STATE_RECREATE_VIEWER);
		}
	}

	/**
	 * Initializes the MediaPlayerService binding.
	 */
	private void bindMediaPlayerService() {
		// Drops any earlier binding so that only one connection is held.
		unbindMediaPlayerService();

		mediaPlayerServiceConnection = new LocalServiceConnection<>(new ServiceConsumer<MediaPlayerService>() {
			@Override
			public void onServiceConnected(MediaPlayerService service) {
				handleMediaServiceConnected();
			}

			@Override
			public void onServiceDisconnected() {
				handleMediaServiceDisconnected();
			}
		});

		// BIND_AUTO_CREATE starts the service if needed; the connection is unbound again in
		// onDestroy.
		getBindingActivity().bindService(new Intent(this, DefaultMediaPlayerService.class), mediaPlayerServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void handleMediaServiceConnected() {
		Timber.d("Media player service connected to %s", getClass().getSimpleName());

		attemptInitialization();
	}

	private void handleMediaServiceDisconnected() {
		Timber.d("Media player service disconnected to %s", getClass().getSimpleName());
	}

	private void unbindMediaPlayerService() {
		if (mediaPlayerServiceConnection == null) {
			return;
		}
		getBindingActivity().unbindService(mediaPlayerServiceConnection);
		mediaPlayerServiceConnection = null;
	}

	private Activity getBindingActivity() {
		// When hosted inside a parent activity, binding goes through the parent; binding and
		// unbinding both use this method, so they target the same context.
		Activity parent = getParent();
		return parent == null ? this : parent;
	}

	private boolean isMediaPlayerServiceAvailable() {
		return mediaPlayerServiceConnection.isConnected();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);

		// Every content view, including the viewer, keeps the screen on during playback.
		view.setKeepScreenOn(true);
	}

	@Override
	public void onServiceConnected(ContentService contentService) {
		Document document = contentService.getDocument(getDocumentIdentifier());
		// The language is activated before attemptInitialization may build the viewer.
		document.activateLanguageByCode(getLanguageCode());

		attemptInitialization();
	}

	protected boolean isReadyToPresent() {
		// All three must hold; for example, if the media service connects while the screen is
		// paused, nothing happens until onResume calls attemptInitialization again.
		return onResumeCalled && isContentServiceAvailable() && isMediaPlayerServiceAvailable();
	}

	private void attemptInitialization() {
		if (isReadyToPresent()) {
			// Can run on every resume, not just once; createContentViewer keeps an existing viewer
			// in that case.
			onReadyToPresent();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		onResumeCalled = true;
		savePlayerState = true;

		attemptInitialization();
	}

	protected void createContentViewer() {
		// Builds a viewer if none exists or if the saved state asked for one; the flag is cleared
		// so it acts only once.
		if (reCreateViewer || viewer == null) {
			reCreateViewer = false;
			createPresentableViewer();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Suspends into playerState only if onPause has not already done so since the last resume,
		// then writes the state into the bundle for restoreFrom in onCreate.
		if (viewer != null && savePlayerState) {
			viewer.getContentPlayer().suspend(playerState);
			savePlayerState = false;
		}
		playerState.saveTo(outState);
		// Tells the recreated activity to rebuild the viewer it had.
		outState.putBoolean(STATE_RECREATE_VIEWER, viewer != null);
		outState.putBundle(PRESENTATION_INFO, presentationInfo.getBundle());
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (viewer != null && savePlayerState) {
			viewer.getContentPlayer().suspend(playerState);
			savePlayerState = false;
		}
		// Stops presentation from starting while paused, since isReadyToPresent checks this flag.
		onResumeCalled = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The viewer is released before the media service binding is dropped.
		cleanupPresentableViewer();
		unbindMediaPlayerService();
	}

	/**
	 * Dependent on the presentation and the general mode, the orientation is adjusted
	 * @param presentation the presentation to play
	 */
	protected void adjustOrientationToPresentation(SACOPresentation presentation) {
		// Forced landscape comes first; otherwise landscape is used only in museum mode for a
		// video without auto rotation, so a museum-mode video with auto rotation enabled keeps the
		// current orientation.
		if (ModelUtil.isLandscapeOrientationForced(presentation)) {
			requestOrientation(ActivityOrientation.LANDSCAPE);
		}
		else if (AppState.inMuseumMode(this) && !ModelUtil.isAutoRotationEnabled(presentation) && presentation.getPresentable() instanceof SACOPVideo) {
			requestOrientation(ActivityOrientation.LANDSCAPE);
		}
	}

	protected int handleState(PresentationState state) {
		int resultCode = RESULT_CANCELED;
		// SKIPPED and COMPLETE count as success with RESULT_OK; every other state, such as ERROR
		// or CANCELED, gives RESULT_CANCELED.
		switch (state) {
			case SKIPPED:
			case COMPLETE:
				resultCode = RESULT_OK;
				break;
			default:
				resultCode = RESULT_CANCELED;
				break;
		}

		Intent data = new Intent();
		// The result carries a new PresentationInfo for the current presentation with the reported
		// state, so the caller learns how it ended.
		PresentationInfo info = new PresentationInfo(getPresentation());
		info.state = state;
		data.putExtra(PRESENTATION_INFO, info.getBundle());
		setResult(resultCode, data);
		finish();
		return resultCode;
	}

	/**
	 * Returns the previously created presentable viewer.
	 * @return the viewer or <code>null</code> if not created yet
	 */
	protected PresentableViewer getPresentableViewer() {
		return viewer;
	}

	/**
	 * Adds the state listener to the playback state adapter. The adapter is obtained by calling {@link #getPlaybackStateAdapter()}
	 * before initialization.
	 */
	protected void initPlaybackStateAdapter() {
		getPlaybackStateAdapter().setPresentationStateListener(presentationStateListener);
	}

	/**
	 * Creates the presentable viewer.
	 */
	protected void createPresentableViewer() {
		if (viewer != null) {
			return;
		}

		// Fetched before the try so the catch block can report a missing asset through the same
		// adapter.
		PlaybackStateAdapter playbackStateAdapter = getPlaybackStateAdapter();
		try {
			initPlaybackStateAdapter();

			// The player comes from the media service, owned by this activity's lifecycle; this
			// needs the service connected, which isReadyToPresent ensures on the onReadyToPresent
			// path.
			viewer = PresentableViewer.createViewer(BasePresentationActivity.this, getPresentation().getPresentable(), playbackStateAdapter, mediaPlayerServiceConnection.getService()
					.getPlayer(new DefaultPlayerOwner(BasePresentationActivity.this, new PresentationMediaInfo(getPresentation()))));
			setContentView(viewer);
		}
		catch (AssetNotAvailableException e) {
			Log.e(LOG_TAG, "Failed to create the presentable viewer.", e);
			playbackStateAdapter.onAssetMissing();
		}
	}

	protected void cleanupPresentableViewer() {
		if (viewer != null) {
			// The player is stopped before it is disposed, and playerState is reset with it so it
			// no longer holds this viewer's position.
			viewer.getContentPlayer().stop();
			viewer.getContentPlayer().dispose();
			viewer = null;
			playerState.reset();
		}
	}

	protected void startOrResumePlayback() {
		if (viewer != null) {
			// Applies playerState: a fresh state on first start, or the position saved by suspend
			// in onPause or onSaveInstanceState.
			viewer.getContentPlayer().restore(playerState);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Before the content service connected there is no presentation to report on, so the
			// screen ends cancelled at once.
			if (getPresentation() == null) {
				handleState(PresentationState.CANCELED);
				return true;
			}
			// Reports the cancel through the adapter before releasing the viewer; the key is
			// consumed, so the default back handling is not run.
			getPlaybackStateAdapter().onPlaybackCanceled();
			cleanupPresentableViewer();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * @return the information about the presentation to play.
	 */
	protected PresentationInfo getPresentationInfo() {
		return presentationInfo;
	}

	/**
	 * Called each time an attempt finds isReadyToPresent true; subclasses build the viewer and
	 * start playback here.
	 */
	protected abstract void onReadyToPresent();

	/**
	 * @return the presentation which should be played.
	 */
	protected abstract SACOPresentation getPresentation();

	/**
	 * @return a playback state adapter configured for this instance.
	 */
	protected abstract PlaybackStateAdapter getPlaybackStateAdapter();

}
