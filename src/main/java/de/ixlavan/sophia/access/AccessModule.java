package de.ixlavan.sophia.access;

import de.ixlavan.sophia.fragment.BaseDocumentFragment;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOEntity;

/**
 * A way to reach the children of the container named by the {@link #CONTAINER_ID} argument. The
 * hosting activity handles the selection.
 */
public abstract class AccessModule extends BaseDocumentFragment {

    public static final String CONTAINER_ID = "AccessModule.contaierId";

    public interface AccessModuleHandler {
        void onChildSelected(SACOContainer parent, SACOEntity child);
    }

    public SACOContainer getContainer() {
        return getDocument().findFirst(SACOContainer.class, "id", getArguments().getInt(CONTAINER_ID));
    }

    protected AccessModuleHandler getHandler() {
        return (AccessModuleHandler) getActivity();
    }
}
