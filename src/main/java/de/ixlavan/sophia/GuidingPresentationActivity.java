/*
 * Looks up its guiding presentation once the content service connects, by the id carried in the
 * presentation info extra, and adjusts the orientation to it. Only then does it let the base class
 * handle the connection. When the base class reports readiness, it builds the content viewer and
 * starts or resumes playback. The intent factory writes the two extras that getDocumentIdentifier
 * and getPresentationInfo later read back.
 */
package de.ixlavan.sophia;

import android.content.Context;
import android.content.Intent;

import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.model.SACOGuidingPresentation;
import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.presentation.PlaybackStateAdapter;
import de.ixlavan.sophia.presentation.PresentationInfo;
import de.ixlavan.sophia.service.ContentService;

/**
 * Shows one guiding presentation, such as the intro of a container.
 */
public class GuidingPresentationActivity extends BasePresentationActivity {

	private SACOGuidingPresentation presentation;

	private PlaybackStateAdapter playbackStateAdapter;

	/**
	 * Both extras are stored as bundles, so the receiving screen can rebuild the document
	 * identifier and presentation info from them.
	 */
	public static Intent createIntroIntent(Context context, SACOGuidingPresentation presentation, DocumentIdentifier documentIdentifier) {
		return new Intent(context, GuidingPresentationActivity.class)
				.putExtra(EXTRA_DOCUMENT_IDENTIFIER, documentIdentifier.getBundle())
				.putExtra(PRESENTATION_INFO, new PresentationInfo(presentation).getBundle());
	}

	@Override
	public void onServiceConnected(ContentService contentService) {
		// Assigned before the super call, so getPresentation and getPlaybackStateAdapter already
		// see the presentation for anything the base class does next.
		presentation = contentService.getDocument(getDocumentIdentifier()).findFirst(SACOGuidingPresentation.class, "id", getPresentationInfo().id);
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
			// Created once on first request; it reads presentation.getIdentifier(), so it needs
			// onServiceConnected to have run first.
			playbackStateAdapter = new PlaybackStateAdapter(this, getDocumentIdentifier(), presentation.getIdentifier());
		}
		return playbackStateAdapter;
	}
}
