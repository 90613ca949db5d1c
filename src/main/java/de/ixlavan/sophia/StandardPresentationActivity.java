/*
 * Finds its standard presentation by the presentation info id when the content service connects,
 * and adjusts the orientation before handing over to the base class. onReadyToPresent then builds
 * the viewer and starts or resumes playback.
 */
package de.ixlavan.sophia;

import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.model.SACOStandardPresentation;
import de.ixlavan.sophia.presentation.PlaybackStateAdapter;
import de.ixlavan.sophia.service.ContentService;

/**
 * Shows one standard presentation of a container or an exhibit.
 */
public class StandardPresentationActivity extends BasePresentationActivity {

	private SACOStandardPresentation presentation;

	private PlaybackStateAdapter playbackStateAdapter;

	@Override
	public void onServiceConnected(ContentService contentService) {
		presentation = contentService.getDocument(getDocumentIdentifier()).findFirst(SACOStandardPresentation.class, "id", getPresentationInfo().id);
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
		if (playbackStateAdapter == null) {
			// Created once and reused; it depends on presentation, which is set in
			// onServiceConnected.
			playbackStateAdapter = new PlaybackStateAdapter(this, getDocumentIdentifier(), presentation.getIdentifier());
		}
		return playbackStateAdapter;
	}
}
