/*
 * Starts the screen for a chosen container, presentation or exhibit, passing the document
 * identifier and the selected item as intent extras. A presentation's runtime type picks the
 * activity class. An exhibit is routed through displayPresentation with its first presentation in
 * comparator order.
 */
package de.ixlavan.sophia.util;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import de.ixlavan.sophia.AdditionalPresentationActivity;
import de.ixlavan.sophia.BasePresentationActivity;
import de.ixlavan.sophia.ContainerViewActivity;
import de.ixlavan.sophia.GuidingPresentationActivity;
import de.ixlavan.sophia.R;
import de.ixlavan.sophia.SOPHiABaseActivity;
import de.ixlavan.sophia.StandardPresentationActivity;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.model.SACOAdditionalPresentation;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOExhibit;
import de.ixlavan.sophia.model.SACOGuidingPresentation;
import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.model.SACOStandardPresentation;
import de.ixlavan.sophia.presentation.PresentationInfo;

import java.util.Collections;
import java.util.List;

/**
 * Opens the screen for a selected entity.
 */
public class RoutingUtils {

    public static void displayContainer(Activity activity, DocumentIdentifier documentIdentifier, SACOContainer container) {
        // Only the container's id goes into the intent, next to the document identifier as a
        // bundle.
        activity.startActivity(new Intent(activity, ContainerViewActivity.class)
                .putExtra(SOPHiABaseActivity.EXTRA_DOCUMENT_IDENTIFIER, documentIdentifier.getBundle())
                .putExtra(ContainerViewActivity.EXTRA_KEY_CONTAINER_ID, container.getId()));
    }

    /** Starts the presentation screen for the presentation's type. */
    public static void displayPresentation(Activity activity, DocumentIdentifier documentIdentifier, SACOPresentation presentation) {
        // Standard is the fallback for any presentation that is neither additional nor guiding.
        Class<?> screen = StandardPresentationActivity.class;
        if (presentation instanceof SACOAdditionalPresentation) {
            screen = AdditionalPresentationActivity.class;
        } else if (presentation instanceof SACOGuidingPresentation) {
            screen = GuidingPresentationActivity.class;
        }
        activity.startActivity(new Intent(activity, screen)
                .putExtra(SOPHiABaseActivity.EXTRA_DOCUMENT_IDENTIFIER, documentIdentifier.getBundle())
                .putExtra(BasePresentationActivity.PRESENTATION_INFO, new PresentationInfo(presentation).getBundle()));
    }

    /** Plays the exhibit's first presentation; the follow-ups lead through the others. */
    public static void displayExhibit(Activity activity, DocumentIdentifier documentIdentifier, SACOExhibit exhibit) {
        List<SACOStandardPresentation> presentations = exhibit.getPresentations();
        // An exhibit without presentations only shows a short toast and opens nothing.
        if (presentations.isEmpty()) {
            Toast.makeText(activity, R.string.exhibit_without_presentation, Toast.LENGTH_SHORT).show();
            return;
        }
        // Sorts the list from getPresentations by position, then id. For example, (2,b), (1,c),
        // (1,a) becomes a, c, b.
        Collections.sort(presentations, ModelUtil.DEFAULT_ENTITY_COMPARATOR);
        displayPresentation(activity, documentIdentifier, presentations.get(0));
    }
}
