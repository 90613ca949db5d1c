/*
 * Fills a ListView once the document is available. It copies the container's children, sorts the
 * copy with the default comparator and shows each child's display name. A tap maps the row
 * position back to the child at the same index in that sorted copy and reports it to the hosting
 * handler.
 */
package de.ixlavan.sophia.access;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.util.ModelUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the container's children by name, in their default order.
 */
public class ListAccessModule extends AccessModule {

    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        return listView;
    }

    @Override
    protected void onDocumentAvailable(Document document) {
        final SACOContainer container = getContainer();
        // Sorting a copy leaves the list returned by getChildren in its own order.
        final List<SACOEntity> children = new ArrayList<>(container.getChildren());
        Collections.sort(children, ModelUtil.DEFAULT_ENTITY_COMPARATOR);

        List<String> names = new ArrayList<>();
        for (SACOEntity child : children) {
            names.add(child.getDisplayName());
        }
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        // Positions match because names was built from children in the same sorted order.
        listView.setOnItemClickListener((parent, view, position, id) -> getHandler().onChildSelected(container, children.get(position)));
    }
}
