/*
 * Builds a frame that plays one presentable item: the static factory picks a nested subclass by
 * the item's runtime type, and the shared constructor asks that subclass for its media widget,
 * adds it as the only child, configures the player overlay and attaches the playback listener. The
 * overlay setup either uses the configuration stored on the presentation or derives one from its
 * UI, progress, auto-start and auto-dismiss flags. When a follow-up is shown, a chain of static
 * lookups walks containers, exhibits and intro/outro links to find the standard presentation that
 * plays next. The identifier, title and image path of that successor, or of its enclosing
 * container or exhibit, are cached in fields that the overlay reads back through the provider
 * methods.
 */
package de.ixlavan.sophia.widget;

import android.app.Activity;
import android.net.Uri;
import android.widget.FrameLayout;

import de.ixlavan.sophia.VolumeControlledActivity;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.model.Filter;
import de.ixlavan.sophia.model.SACOAStandardImage;
import de.ixlavan.sophia.model.SACOAdditionalPresentation;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.model.SACOExhibit;
import de.ixlavan.sophia.model.SACOExhibitContainer;
import de.ixlavan.sophia.model.SACOGuidingPresentation;
import de.ixlavan.sophia.model.SACOPSingleImage;
import de.ixlavan.sophia.model.SACOPTranscription;
import de.ixlavan.sophia.model.SACOPVideo;
import de.ixlavan.sophia.model.SACOPresentable;
import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.model.SACOStandardPresentation;
import de.ixlavan.sophia.player.Player;
import de.ixlavan.sophia.presentation.AssetNotAvailableException;
import de.ixlavan.sophia.presentation.PlaybackStateAdapter;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.util.OverlayConfig;
import de.ixlavan.sophia.view.media.TranscriptionView;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public abstract class PresentableViewer<P extends SACOPresentable> extends FrameLayout implements PlayerOverlay.OverlayAttributeProvider {

    /**
     * Compares display names with String.compareTo, so slide order is case-sensitive and
     * lexicographic, for example "B" sorts before "a".
     */
    private static final Comparator<SACOAStandardImage> IMAGE_COMPARATOR
            = (image1, image2) -> image1.getDisplayName().compareTo(image2.getDisplayName());

    protected final Activity activity;

    protected final P presentable;

    private final MediaWidget mediaWidget;
    protected PlaybackStateAdapter playbackAdapter;
    /**
     * The three follow-up fields are written only by initFollowUpData during overlay setup, and
     * are all reset to null when no successor is found; the overlay reads them through the getters
     * below.
     */
    private String followUpElementIdentifier = null;
    private File followUpImagePath = null;
    private String followUpElementTitle = null;

    /**
     * Order matters here: activity and presentable are assigned before initContentPlayerWidget
     * runs, because the subclass overrides read them while the subclass constructor has not yet
     * finished. The overlay is set up only after the widget exists, since it comes from
     * mediaWidget.getPlayerOverlay().
     */
    private PresentableViewer(Activity activity, P presentable, PlaybackStateAdapter playbackAdapter, Player player) throws AssetNotAvailableException {
        super(activity);
        this.activity = activity;
        this.presentable = presentable;
        this.playbackAdapter = playbackAdapter;

        mediaWidget = initContentPlayerWidget(player);
        addView(mediaWidget);

        setupPlayerOverlay();

        mediaWidget.setPlaybackStateListener(this.playbackAdapter);

        // When the activity supplies a volume controller, its custom indicator is switched off;
        // setupPlayerOverlay hands that same controller to the overlay.
        if (activity instanceof VolumeControlledActivity) {
            ((VolumeControlledActivity) activity).getVolumeController().setEnableCustomVolumeIndicator(false);
        }
    }

    /**
     * A stored overlay configuration is used as is, and only its followUp part triggers a
     * successor lookup; otherwise a configuration is derived from the presentation flags and the
     * location text is added.
     */
    private void setupPlayerOverlay() {
        PlayerOverlay overlay = mediaWidget.getPlayerOverlay();
        SACOPresentation presentation = presentable.getPresentation();
        boolean enableUI = presentation.getEnableUI();
        OverlayConfig config = ModelUtil.getOverlayConfig(presentation);

        if (config == null) {
            OverlayConfig.NavigationOverlayConfig navigationConfig = OverlayConfig.NavigationOverlayConfig.DEFAULTS;
            // Navigation is always on in a derived configuration, while the volume overlay exists
            // only when the UI is enabled.
            OverlayConfig.VolumeOverlayConfig volumeConfig = enableUI ? OverlayConfig.VolumeOverlayConfig.DEFAULTS : null;
            OverlayConfig.FollowUpOverlayConfig followUpConfig = null;
            OverlayConfig.ControlsOverlayConfig controlsConfig = null;

            // True unless both auto-dismiss and auto-start are set, for example autoStart true
            // with autoDismiss false gives true, and then a follow-up overlay is configured.
            boolean isLinearPresentationWithoutAutoDismiss = !(
                    presentation.getAutoDismiss() && presentation.getAutoStart()
            );

            boolean isShowProgress = presentation.getShowProgress();
            // With progress shown, the seekbar is enabled only when the UI is enabled and buttons
            // are hidden without the UI; with neither progress nor the UI, controlsConfig stays
            // null.
            if(isShowProgress){
                controlsConfig = new OverlayConfig.ControlsOverlayConfig(
                        OverlayConfig.ControlsOverlayConfig.DEFAULTS.autoHide,
                        enableUI ? OverlayConfig.ControlsOverlayConfig.DEFAULTS.buttonSetting : OverlayConfig.ControlsButtonSetting.HIDDEN,
                        enableUI ? OverlayConfig.SeekbarSetting.ENABLED : OverlayConfig.SeekbarSetting.DISABLED);
            }else if(enableUI){
                // UI enabled without progress: keep the buttons but hide the seekbar
                controlsConfig = new OverlayConfig.ControlsOverlayConfig(
                        OverlayConfig.ControlsOverlayConfig.DEFAULTS.autoHide,
                        enableUI ? OverlayConfig.ControlsOverlayConfig.DEFAULTS.buttonSetting : OverlayConfig.ControlsButtonSetting.HIDDEN,
                        OverlayConfig.SeekbarSetting.HIDDEN);
            }


            if (isLinearPresentationWithoutAutoDismiss) {
                SACOStandardPresentation succeedingPresentation = getSucceedingPresentation(presentation);

                initFollowUpData(succeedingPresentation);

                // A found successor gets the POPUP follow-up type, and no successor gets the
                // SIMPLE type; either way the follow-up fields were just refreshed.
                if(succeedingPresentation != null){
                    followUpConfig = new OverlayConfig.FollowUpOverlayConfig(
                            OverlayConfig.FollowUpOverlayConfig.DEFAULTS.autoHide,
                            OverlayConfig.FollowUpOverlayConfig.DEFAULTS.autoShow,
                            OverlayConfig.FollowUpType.POPUP);
                }else{
                    followUpConfig = new OverlayConfig.FollowUpOverlayConfig(
                            OverlayConfig.FollowUpOverlayConfig.DEFAULTS.autoHide,
                            OverlayConfig.FollowUpOverlayConfig.DEFAULTS.autoShow,
                            OverlayConfig.FollowUpType.SIMPLE);
                }
            }

            config = new OverlayConfig(navigationConfig, volumeConfig, controlsConfig, followUpConfig, null);

            // The detail text is applied only on the derived path, never with a stored
            // configuration.
            String locationText = ModelUtil.getLocationDescription(presentation);
            if (locationText != null) {
                overlay.setDetailText(locationText);
            }
        } else if (config.followUp != null) {
            // With a stored configuration that has no follow-up part, the follow-up fields keep
            // their initial null values.
            initFollowUpData(getSucceedingPresentation(presentation));
        }

        if (activity instanceof VolumeControlledActivity) {
            overlay.setVolumeController(((VolumeControlledActivity) activity).getVolumeController());
        }

        // Passes this viewer as the attribute provider, so the overlay can later call
        // getOverlayAttribute and the follow-up getters.
        overlay.setConfiguration(config, this);
    }

    /**
     * Chooses what the follow-up advertises: the successor's exhibit container when it is that
     * container's only child, else its single exhibit when it has exactly one, else the
     * presentation itself.
     */
    private void initFollowUpData(SACOStandardPresentation succeedingPresentation){
        if(succeedingPresentation == null){
            followUpElementIdentifier = null;
            followUpElementTitle = null;
            followUpImagePath = null;

            return;
        }

        SACOContainer parentContainer = succeedingPresentation.getParentContainer();

        SACOEntity followUpElement = succeedingPresentation;
        if (parentContainer instanceof SACOExhibitContainer
                && parentContainer.getChildren().size() == 1) {
            followUpElement = parentContainer;
        } else {
            List<SACOExhibit> exhibits = succeedingPresentation.getExhibits();
            if (!exhibits.isEmpty() && exhibits.size() == 1) {
                followUpElement = exhibits.get(0);
            }
        }

        followUpElementIdentifier = followUpElement.getIdentifier();
        followUpElementTitle = followUpElement.getDisplayName();
        // The image path is resolved through the document of the chosen element, which may be a
        // container or exhibit rather than the presentation.
        followUpImagePath = ((Document)followUpElement.getDocument()).getPath(followUpElement.getImage());
    }

    /**
     * Requires a non-null parent container, which both callers check first, and returns the next
     * entity in the sorted children only if it is a standard presentation.
     */
    private static SACOStandardPresentation getSiblingInParentContainer(SACOStandardPresentation presentation) {
        SACOContainer container = presentation.getParentContainer();
        SACOEntity sibling = getNextSibling(presentation, container.getChildren());

        return sibling instanceof SACOStandardPresentation ? ((SACOStandardPresentation) sibling) : null;
    }

    /**
     * Looks past the given exhibit container to the next entity in its parent; if that is also an
     * exhibit container, its first child is returned when it is a standard presentation, and any
     * other case gives null.
     */
    private static SACOStandardPresentation getPresentationFromSiblingExhibitContainer(SACOExhibitContainer exhibitContainer) {
        SACOContainer parentContainer = exhibitContainer.getParentContainer();

        if (parentContainer != null) {
            SACOEntity parentSibling = getNextSibling(exhibitContainer, parentContainer.getChildren());

            if (parentSibling instanceof SACOExhibitContainer) {
                List<SACOEntity> appendants = ((SACOExhibitContainer) parentSibling).getChildren();
                SACOEntity appendantExhibitOrPresentation = appendants.isEmpty() ? null : appendants.get(0);

                return appendantExhibitOrPresentation instanceof SACOStandardPresentation ? (SACOStandardPresentation) appendantExhibitOrPresentation : null;
            }
        }

        return null;
    }

    /**
     * Determines the presentation following the given one within its parent container.
     */
    private static SACOStandardPresentation getPresentationFromParentContainer(
            SACOStandardPresentation presentation, boolean followingContainerMode
    ) {
        // A presentation with an outro is followed by that outro, unless the search already starts from it.
        if (!followingContainerMode && (presentation.getOutro() != null)) {
            return null;
        }

        SACOContainer parentContainer = presentation.getParentContainer();

        // A single-child exhibit container holds only this presentation, so the search moves on to
        // the next sibling container instead of searching within it.
        if (parentContainer instanceof SACOExhibitContainer && parentContainer.getChildren().size() == 1) {
            return getPresentationFromSiblingExhibitContainer((SACOExhibitContainer) parentContainer);
        } else {
            return getSiblingInParentContainer(presentation);
        }
    }

    /**
     * Only the first exhibit is used. If that exhibit has zero or several presentations, the
     * result is the next presentation in its list. If it has exactly one, the result is the first
     * presentation of the next sibling exhibit under the exhibit's parent.
     */
    private static SACOStandardPresentation getNextPresentationFromExhibit(SACOStandardPresentation presentation) {
        List<SACOExhibit> exhibits = presentation.getExhibits();

        if (!exhibits.isEmpty()) {
            SACOExhibit exhibit = exhibits.get(0);
            List<SACOStandardPresentation> exhibitPresentations = exhibit.getPresentations();

            if (exhibitPresentations.size() != 1) {
                return getNextSibling(presentation, exhibitPresentations);
            } else {
                SACOContainer exhibitParent = exhibit.getParentContainer();

                if (exhibitParent != null) {
                    SACOEntity exhibitSibling = getNextSibling(exhibit, exhibitParent.getChildren());

                    if (exhibitSibling instanceof SACOExhibit && !((SACOExhibit) exhibitSibling).getPresentations().isEmpty()) {
                        return ((SACOExhibit) exhibitSibling).getPresentations().get(0);
                    }
                }
            }
        }

        return null;
    }

    private static SACOStandardPresentation getSucceedingPresentation(SACOPresentation contentPresentation) {
        // Additional presentations never have a successor, so no follow-up data is kept for them.
        if(contentPresentation instanceof SACOAdditionalPresentation){
            return null;
        }

        Document document = (Document) contentPresentation.getDocument();

        if (contentPresentation.getParentContainer() != null && contentPresentation instanceof SACOStandardPresentation) {
            // Passing false means a presentation that has an outro yields null here.
            return getPresentationFromParentContainer((SACOStandardPresentation) contentPresentation, false);
        } else if (contentPresentation instanceof SACOGuidingPresentation) {
            // Finds the standard presentation that uses this guiding presentation as intro or as
            // outro, matching either link column with an OR filter.
            SACOStandardPresentation associatedPresentation = document.findFirst(
                    SACOStandardPresentation.class,
                    new Filter(Filter.Type.OR)
                            .add("sacostandardpresentation__sacoguidingpresentation_intro_id", contentPresentation.getId())
                            .add("sacostandardpresentation__sacoguidingpresentation_outro_id", contentPresentation.getId())
            );

            if (associatedPresentation != null) {
                if (associatedPresentation.getIntro() == contentPresentation) { // guiding presentation is intro -> expect presentation as following
                    return associatedPresentation;
                } else if (associatedPresentation.getParentContainer() != null) {
                    // Here the guiding presentation is the outro, so the search continues after
                    // the associated presentation with followingContainerMode true, which skips
                    // the outro check.
                    return getPresentationFromParentContainer(associatedPresentation, true);
                } else {
                    return getNextPresentationFromExhibit(associatedPresentation);
                }
            } else {
                // A guiding presentation linked to no standard presentation is resolved through
                // its intro containers first and through its outro containers only when it has no
                // intro containers.
                SACOGuidingPresentation guidingPresentation = (SACOGuidingPresentation) contentPresentation;

                // intro exists -> expect first child of the first intro container
                if (!guidingPresentation.getIntroContainers().isEmpty()) {
                    SACOContainer targetContainer = guidingPresentation.getIntroContainers().get(0);

                    if (!targetContainer.getChildren().isEmpty()) {
                        SACOEntity targetPresentationOrContainer = targetContainer.getChildren().get(0);
                        if (targetPresentationOrContainer instanceof SACOStandardPresentation) {
                            return (SACOStandardPresentation) targetPresentationOrContainer;
                        }
                    }
                } else if (!guidingPresentation.getOutroContainers().isEmpty()) {
                    SACOContainer guidingPresentationOutroContainer = guidingPresentation.getOutroContainers().get(0);

                    // Only a single-child exhibit container as the first outro container leads on,
                    // namely to the first presentation of the next sibling container.
                    if (guidingPresentationOutroContainer instanceof SACOExhibitContainer
                            && guidingPresentationOutroContainer.getChildren().size() == 1) {
                        return getPresentationFromSiblingExhibitContainer((SACOExhibitContainer) guidingPresentationOutroContainer);
                    }
                }
            }
        } else {
            // Reached by a presentation with no parent container; when it has no outro, its
            // successor is looked up through its first exhibit, and when it has an outro the
            // result is null.
            SACOStandardPresentation standardPresentation = (SACOStandardPresentation) contentPresentation;

            if (standardPresentation.getOutro() == null) {
                return getNextPresentationFromExhibit(standardPresentation);
            }
        }

        return null;
    }

    /**
     * Sorts the passed list in place with DEFAULT_ENTITY_COMPARATOR and returns the entry after
     * the model found by indexOf. For example, sorted [A, B, C] gives C for B and null for C,
     * because index 2 plus 1 exceeds the last index 2; lists shorter than two, or a model not in
     * the list, also give null.
     */
    private static <T extends SACOEntity> T getNextSibling(T model, List<T> models) {
        if (model != null && models != null && models.size() >= 2) {
            Collections.sort(models, ModelUtil.DEFAULT_ENTITY_COMPARATOR);

            int siblingIndex = models.indexOf(model);

            if (siblingIndex >= 0 && (siblingIndex + 1) <= (models.size() - 1)) {
                return models.get(siblingIndex + 1);
            }
        }

        return null;
    }

    @Override
    public String getOverlayAttribute(String name) {
        // Overlay attributes are looked up on the presentation, not on the presentable itself.
        return ModelUtil.getAttribute(name, presentable.getPresentation());
    }

    @Override
    public String getFollowUpTitle() {
        return followUpElementTitle;
    }

    @Override
    public File getFollowUpImagePath() {
        return followUpImagePath;
    }
    /**
     * Null when no follow-up was found or no follow-up was configured.
     */
    public String getFollowUpElementId(){
        return followUpElementIdentifier;
    }

    public StatefulContentPlayer getContentPlayer() {
        return mediaWidget;
    }

    /**
     * A null presentable throws with a null path, an unrecognised type returns null, and the
     * subclass constructors throw when their media file is missing.
     */
    public static PresentableViewer createViewer(Activity activity, SACOPresentable presentable, PlaybackStateAdapter adapter, Player player) throws AssetNotAvailableException {
        PresentableViewer viewer = null;

        if (presentable == null) {
            throw new AssetNotAvailableException(null);
        } else if (presentable instanceof SACOPVideo) {
            viewer = new VideoPresentableViewer(activity, (SACOPVideo) presentable, adapter, player);
        } else if (presentable instanceof SACOPSingleImage) {
            viewer = new SingleImagePresentableViewer(activity, (SACOPSingleImage) presentable, adapter, player);
        } else if (presentable instanceof SACOPTranscription) {
            viewer = new TranscriptPresentableViewer(activity, (SACOPTranscription) presentable, adapter, player);
        }

        return viewer;
    }

    /**
     * Runs from the base constructor, so implementations may use only activity, presentable and
     * playbackAdapter, and must not rely on subclass fields.
     */
    protected abstract MediaWidget initContentPlayerWidget(Player player) throws AssetNotAvailableException;

    private static class TranscriptPresentableViewer extends PresentableViewer<SACOPTranscription> {

        private TranscriptPresentableViewer(Activity activity, SACOPTranscription presentable, PlaybackStateAdapter playbackAdapter, Player player) throws AssetNotAvailableException {
            super(activity, presentable, playbackAdapter, player);
        }

        @Override
        protected MediaWidget initContentPlayerWidget(Player player) {
            // The transcription text is passed straight through, with no file check as in the
            // other viewers.
            TranscriptionView view = new TranscriptionView(activity);
            view.setPlayer(player);
            view.configure(new TranscriptionView.Config(presentable.getTranscriptionText()));
            return view;
        }
    }

    private static class SingleImagePresentableViewer extends PresentableViewer<SACOPSingleImage> {

        private SingleImagePresentableViewer(Activity activity, SACOPSingleImage presentable, PlaybackStateAdapter playbackAdapter, Player player) throws AssetNotAvailableException {
            super(activity, presentable, playbackAdapter, player);
        }

        @Override
        protected MediaWidget initContentPlayerWidget(Player player) throws AssetNotAvailableException {
            SingleImageWidget widget = new SingleImageWidget(getContext());
            widget.setPlayer(player);

            Document document = (Document) presentable.getDocument();
            // Only the audio file is checked for existence; a missing audio file throws with its
            // path before any image is read.
            File audioPath = document.getPath(presentable.getAudioTrack());

            if (!audioPath.exists()) {
                throw new AssetNotAvailableException(audioPath);
            }

            List<String> imagePaths = new LinkedList<>();
            List<SACOAStandardImage> images = presentable.getImages();
            // Sorts the presentable's own image list in place, so slides appear ordered by display
            // name rather than stored order.
            Collections.sort(images, IMAGE_COMPARATOR);

            for (SACOAStandardImage image : images) {
                imagePaths.add(document.getPath(image).getAbsolutePath());
            }

            SingleImageWidget.Config config = new SingleImageWidget.Config(
                    Uri.fromFile(audioPath),
                    imagePaths,
                    presentable.getAnimated(),
                    presentable.getAnimationDuration(),
                    presentable.getAnimationRepeatCount(),
                    ModelUtil.isSwipeEnabled(presentable),
                    ModelUtil.isZoomEnabled(presentable),
                    ModelUtil.isDecorationEnabled(presentable));

            widget.configure(config);
            // The audio URI is the media source, and the images are shown over that track.
            widget.setMediaSource(config.mediaSource);

            return widget;
        }
    }

    private static class VideoPresentableViewer extends PresentableViewer<SACOPVideo> {

        private VideoPresentableViewer(Activity activity, SACOPVideo presentable, PlaybackStateAdapter playbackAdapter, Player player) throws AssetNotAvailableException {
            super(activity, presentable, playbackAdapter, player);
        }

        @Override
        protected MediaWidget initContentPlayerWidget(Player player) throws AssetNotAvailableException {
            VideoWidget widget = new VideoWidget(getContext());
            widget.setPlayer(player);

            // The video file must exist, otherwise the viewer cannot be built and the exception
            // carries the missing path.
            File videoPath = ((Document) presentable.getDocument()).getPath(presentable.getVideoTrack());
            if (videoPath.exists()) {
                widget.setMediaSource(Uri.fromFile(videoPath));
            } else {
                throw new AssetNotAvailableException(videoPath);
            }
            return widget;
        }
    }
}
