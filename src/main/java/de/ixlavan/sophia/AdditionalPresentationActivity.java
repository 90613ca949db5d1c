/*
 * Plays an additional presentation: once the content service connects, it looks the presentation
 * up by the id in the presentation info, adjusts the orientation, then hands on to the base class,
 * which builds the viewer and starts playback when everything is ready.
 */
package de.ixlavan.sophia;

import de.ixlavan.sophia.model.SACOAdditionalPresentation;
import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.presentation.PlaybackStateAdapter;
import de.ixlavan.sophia.service.ContentService;

public class AdditionalPresentationActivity extends BasePresentationActivity {

	private SACOAdditionalPresentation presentation;

	private PlaybackStateAdapter playbackStateAdapter;

	@Override
	public void onServiceConnected(ContentService contentService) {
		// Must run before super.onServiceConnected, because the base may then call
		// onReadyToPresent, which reads presentation through getPresentation and
		// getPlaybackStateAdapter.
		presentation = contentService.getDocument(getDocumentIdentifier()).findFirst(SACOAdditionalPresentation.class, "id", getPresentationInfo().id);
		adjustOrientationToPresentation(presentation);
		super.onServiceConnected(contentService);
	}

	@Override
	protected void onReadyToPresent() {
		createContentViewer();
		startOrResumePlayback();
	}

	@Override
	protected SACOPresentation getPresentation() {
		return presentation;
	}

	@Override
	protected PlaybackStateAdapter getPlaybackStateAdapter() {
		// Created lazily and only once, because it needs presentation, which exists only after the
		// content service connected.
		if (playbackStateAdapter == null) {
			playbackStateAdapter = new PlaybackStateAdapter(this, getDocumentIdentifier(), presentation.getIdentifier());
		}

		return playbackStateAdapter;
	}
}
