package de.ixlavan.sophia;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.ixlavan.sophia.access.AccessModule;
import de.ixlavan.sophia.access.AttachAccessModule;
import de.ixlavan.sophia.access.KeypadAccessModule;
import de.ixlavan.sophia.access.ListAccessModule;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.fragment.BaseDocumentFragment;
import de.ixlavan.sophia.model.SACOAccess;
import de.ixlavan.sophia.model.SACOAttachAccess;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.model.SACOExhibit;
import de.ixlavan.sophia.model.SACOGuidingPresentation;
import de.ixlavan.sophia.model.SACOKeypadAccess;
import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.util.RoutingUtils;
import de.ixlavan.sophia.widget.NavigationBar;

import timber.log.Timber;

/**
 * Shows the access modules of one container. The primary module is shown first, and the navigation
 * bar can switch to an optional secondary module.
 */
public class ContainerViewActivity extends SOPHiABaseActivity implements AccessModule.AccessModuleHandler, AttachAccessModule.PluginActionHandler {

	private static final String LOG_TAG = "ContainerViewActivity";

	private static final String MODULE_TAG = "primary access module";

	private static final String DISPLAYING_PRIMARY_MODULE = "ContainerViewActivity.displayingPrimaryModule";

	private static final String SECONDARY_MODULE = "ContainerViewActivity.secondaryAccessModule";

	private static final String EXTRA_FORCE_KEYPAD_USAGE = "ContainerViewActivity.forceKeypadUse";

	public static final String EXTRA_KEY_CONTAINER_ID = "SOPHiAndroid.containerId";

	private static final int REQUEST_INTRO = 1;

	/** Stores the secondary access module. */
	private String secondaryAccessModule;

	/** Determines if fragment displays the primary module */
	private boolean displayingPrimaryModule = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.navigation_with_content);

		if (savedInstanceState != null) {
			secondaryAccessModule = savedInstanceState.getString(SECONDARY_MODULE);
			displayingPrimaryModule = savedInstanceState.getBoolean(DISPLAYING_PRIMARY_MODULE);
		}
	}

	@Override
	public void onServiceConnected(ContentService contentService) {
		super.onServiceConnected(contentService);

		// On a fresh start, an intro presentation plays first. The access modules are set up when
		// it returns.
		if (isInitialLifeCycle()) {
			// check for an intro presentation
			Document document = contentService.getDocument(getDocumentIdentifier());
			SACOContainer container = document.findFirst(SACOContainer.class, "id", getContainerId());
			SACOGuidingPresentation introPresentation = container.getIntroPresentation();
			if (introPresentation != null) {
				startActivityForResult(GuidingPresentationActivity.createIntroIntent(this, introPresentation, getDocumentIdentifier()), REQUEST_INTRO);
				return;
			}
			initializeAccessModules(container);
		}
		else {
			// A recreated screen keeps its restored module; only the navigation bar is set up again.
			initNavigationBar();
			if (!displayingPrimaryModule) {
				// The toggle leads back to the primary module, which is a list unless a keypad is
				// forced or the container's primary access is a keypad or attach access.
				SACOAccess primary = getContentService().getDocument(getDocumentIdentifier()).findFirst(SACOContainer.class, "id", getContainerId()).getPrimaryAccessModule();
				boolean primaryIsList = !getIntent().getBooleanExtra(EXTRA_FORCE_KEYPAD_USAGE, false) && !(primary instanceof SACOKeypadAccess) && !(primary instanceof SACOAttachAccess);
				navigationBar.setButtonIcon(NavigationBar.RIGHT_BUTTON, primaryIsList ? R.string.icon_list_ul : R.string.icon_keypad);
			}
			navigationBar.setVisibility(getSupportFragmentManager().findFragmentByTag(MODULE_TAG) instanceof AttachAccessModule ? View.GONE : View.VISIBLE);
		}
	}

	private void initializeAccessModules(SACOContainer container) {
		// initialize primary module and setup things
		createPrimaryAccessModule();
		// Read after the primary module is created. The navigation bar setup depends on it.
		secondaryAccessModule = ModelUtil.getSecondaryAccessModule(container);

		initNavigationBar();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// Modules are initialized whatever the intro's result code, so a cancelled intro still
			// reveals the container.
			case REQUEST_INTRO:
				ContentService contentService = getContentService();

				Document document = contentService.getDocument(getDocumentIdentifier());
				SACOContainer container = document.findFirst(SACOContainer.class, "id", getContainerId());
				initializeAccessModules(container);
				break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(DISPLAYING_PRIMARY_MODULE, displayingPrimaryModule);
		outState.putString(SECONDARY_MODULE, secondaryAccessModule);
	}

	private void onEntitySelected(Document document, String identifier) {
		// Resolved by identifier in the given document. A missing entity is only logged.
		SACOEntity child = document.findByIdentifier(identifier);
		if (child != null) {
			onChildSelected(null, child);
		}
		else {
			Timber.w("Failed locate entity '%s'", identifier);
		}
	}

	/**
	 * Called if an initial selection is made.
	 *
	 * @param parent the selected entities parent (might be <code>null</code>)
	 * @param child  the child which was selected.
	 */
	@Override
	public void onChildSelected(SACOContainer parent, SACOEntity child) {
		// Routes by model type. Any other entity type only shows a toast.
		if (child instanceof SACOContainer) {
			RoutingUtils.displayContainer(this, getDocumentIdentifier(), (SACOContainer) child);
		}
		else if (child instanceof SACOPresentation) {
			RoutingUtils.displayPresentation(this, getDocumentIdentifier(), (SACOPresentation) child);
		}
		else if (child instanceof SACOExhibit) {
			RoutingUtils.displayExhibit(this, getDocumentIdentifier(), (SACOExhibit) child);
		}
		else {
			Toast.makeText(this, child.getClass().getSimpleName() + " is currently not supported.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Called when a plugin requests an action to be performed by the activity.
	 *
	 * @param pluginAction the action to perform
	 */
	@Override
	public void handlePluginAction(AttachAccessModule accessModule, AttachAccessModule.PluginAction pluginAction, String value) {
		switch (pluginAction) {

			// LOG and NAV_SETTINGS are ignored here.
			case LOG:
				// Not handled in this method
				break;

			case NAV_BACK:
				// Close this activity and go back
				ContainerViewActivity.this.finish();
				break;

			case NAV_KEYPAD:
				// restart this activity and enforce keypad display
				Intent intent = new Intent(this, ContainerViewActivity.class)
						.putExtra(EXTRA_DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle())
						.putExtra(EXTRA_KEY_CONTAINER_ID, accessModule.getContainer().getId())
						.putExtra(EXTRA_FORCE_KEYPAD_USAGE, true);
				// Starts a new instance on top. This instance stays in the back stack.
				startActivity(intent);
				break;

			case NAV_SETTINGS:
				// Not handled in this method
				break;

			// The value is an entity identifier, resolved in the document of the module's
			// container.
			case SELECT_CONTAINER:
			case SELECT_EXHIBIT:
			case SELECT_ENTITY:
				// Call the public onChildSelected with a null parent to allow local resolving of the entity id
				SACOContainer container = accessModule.getContainer();
				onEntitySelected((Document) container.getDocument(), value);
				break;

			default:
				// Log a warning for an unhandled plugin action
				Log.w(LOG_TAG, "Unhandled plugin action: " + pluginAction.commandText);
		}
	}

	private void initNavigationBar() {
		// Without a secondary module there is no toggle, and the battery is shown in its place.
		if (secondaryAccessModule == null) {
			// without any secondary we must show a battery...
			displayBattery();
		}
		else {
			boolean showButton = false;
			// Any value other than "list" or "keypad" is treated as the identifier of an attach
			// access. If no such access exists, the battery is shown and there is no toggle.
			if ("list".equals(secondaryAccessModule)) {
				navigationBar.setButtonIcon(NavigationBar.RIGHT_BUTTON, R.string.icon_list_ul);
				showButton = true;
			}
			else if ("keypad".equals(secondaryAccessModule)) {
				navigationBar.setButtonIcon(NavigationBar.RIGHT_BUTTON, R.string.icon_keypad);
				showButton = true;
			}
			else {
				ContentService contentService = getContentService();
				Document document = contentService.getDocument(getDocumentIdentifier());
				SACOAttachAccess access = document.findFirst(SACOAttachAccess.class, "identifier", secondaryAccessModule);
				if (access == null) {
					displayBattery();
				}
				else {
					navigationBar.setButtonIcon(NavigationBar.RIGHT_BUTTON, R.string.icon_keypad);
					showButton = true;
				}
			}

			if (showButton) {
				navigationBar.setButtonVisibility(NavigationBar.RIGHT_BUTTON, true);

				// show toggle button on navigation bar to switch to secondary access module.
				navigationBar.getRightButton().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleAccessModules();
					}
				});
			}
		}
	}

	/**
	 * Sets the icon of the secondary access module toggle button according to the current access module.
	 */
	private void setModuleToggleButtonIconFromCurrent() {
		// Called before switching, so the icon shows the module being left, which is where the
		// next tap returns. Example: going from a list to a keypad sets the list icon.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(MODULE_TAG);
		if (fragment != null) {
			if (fragment instanceof ListAccessModule) {
				navigationBar.setButtonIcon(NavigationBar.RIGHT_BUTTON, R.string.icon_list_ul);
			}
			else {
				navigationBar.setButtonIcon(NavigationBar.RIGHT_BUTTON, R.string.icon_keypad);
			}
		}
	}

	/**
	 * Switches between primary and secondary access module.
	 */
	private void toggleAccessModules() {
		setModuleToggleButtonIconFromCurrent();
		if (displayingPrimaryModule) {
			createSecondaryAccessModule();
		}
		else {
			createPrimaryAccessModule();
		}
		// Flipped after the switch. The value is saved so a recreated activity toggles the right
		// way.
		displayingPrimaryModule = !displayingPrimaryModule;
	}

	/**
	 * Returns the container identifier of this view
	 *
	 * @return container identifier
	 * @throws IllegalArgumentException if no container identifier was set
	 */
	private int getContainerId() {
		// -1 marks a missing extra. Any negative id stops setup with an exception.
		int id = getIntent().getIntExtra(EXTRA_KEY_CONTAINER_ID, -1);
		if (id < 0) {
			throw new IllegalArgumentException("Cannot proceed without a valid container");
		}
		return id;
	}

	/**
	 * Sets the primary access module for this view
	 */
	private void createPrimaryAccessModule() {

		DocumentIdentifier documentIdentifier = getDocumentIdentifier();
		int containerId = getContainerId();

		Document document = getContentService().getDocument(documentIdentifier);
		SACOContainer container = document.findFirst(SACOContainer.class, "id", containerId);
		boolean forceKeypad = getIntent().getBooleanExtra(EXTRA_FORCE_KEYPAD_USAGE, false);

		AccessModule accessModule;

		SACOAccess primaryAccessModule = container.getPrimaryAccessModule();
		// The forced keypad extra overrides the container's choice. Anything that is neither
		// keypad nor attach, including null, falls back to a list.
		if (forceKeypad || primaryAccessModule instanceof SACOKeypadAccess) {
			accessModule = new KeypadAccessModule();
		}
		else if (primaryAccessModule instanceof SACOAttachAccess) {
			accessModule = new AttachAccessModule();
		}
		else {
			accessModule = new ListAccessModule();
		}
		Bundle arguments = new Bundle();
		arguments.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, documentIdentifier.getBundle());
		arguments.putInt(AccessModule.CONTAINER_ID, containerId);
		accessModule.setArguments(arguments);

		// An attach module hides the navigation bar and its toggle, so navigation then goes
		// through plugin actions.
		if (accessModule instanceof AttachAccessModule) {
			navigationBar.setVisibility(View.GONE);
		}
		else {
			navigationBar.setVisibility(View.VISIBLE);
		}

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Replaced under a fixed tag, so the current module can be found by that tag.
		transaction.replace(R.id.content_container, accessModule, MODULE_TAG);
		transaction.commit();
	}

	/**
	 * Sets the secondary access module for this view
	 */
	private void createSecondaryAccessModule() {

		Bundle arguments = new Bundle();
		AccessModule accessModule;

		// Values other than "keypad" or "list" are passed to the attach module as its access
		// identifier.
		if ("keypad".equals(secondaryAccessModule)) {
			accessModule = new KeypadAccessModule();
		}
		else if ("list".equals(secondaryAccessModule)) {
			accessModule = new ListAccessModule();
		}
		else {
			accessModule = new AttachAccessModule();
			arguments.putString(AttachAccessModule.ACCESS_ID, secondaryAccessModule);
		}

		arguments.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle());
		arguments.putInt(AccessModule.CONTAINER_ID, getContainerId());
		accessModule.setArguments(arguments);

		if (accessModule instanceof AttachAccessModule) {
			navigationBar.setVisibility(View.GONE);
		}
		else {
			navigationBar.setVisibility(View.VISIBLE);
		}

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_container, accessModule, MODULE_TAG);
		transaction.commit();
	}

}
