/*
 * Builds a text field above a three-column grid of twelve buttons taken from KEYS. Digit buttons
 * append to the field, and the two null slots become delete and OK depending on their position. OK
 * clears the field and looks the typed number up as an entity identifier in the document. A hit
 * goes to the hosting handler; a miss shows a toast with the number.
 */
package de.ixlavan.sophia.access;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.model.SACOEntity;

/**
 * A number keypad: OK opens the entity whose identifier was typed.
 */
public class KeypadAccessModule extends AccessModule {

    /**
     * With three columns this gives rows 1-2-3, 4-5-6, 7-8-9 and then null, 0, null; the nulls are
     * the non-digit keys, told apart by index.
     */
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", null, "0", null};

    private TextView input;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        input = new TextView(getActivity());
        input.setTextSize(32);
        layout.addView(input);

        GridLayout keys = new GridLayout(getActivity());
        keys.setColumnCount(3);
        for (int i = 0; i < KEYS.length; i++) {
            Button key = new Button(getActivity());
            final String digit = KEYS[i];
            if (digit != null) {
                key.setText(digit);
                key.setOnClickListener(view -> input.append(digit));
            } else if (i == KEYS.length - 1) {
                key.setText(R.string.keypad_ok);
                key.setOnClickListener(view -> openTypedEntity());
            } else {
                key.setText(R.string.keypad_delete);
                key.setOnClickListener(view -> {
                    CharSequence text = input.getText();
                    // On empty input the text is left as it is; otherwise the last character is
                    // dropped, e.g. "123" becomes "12".
                    input.setText(text.length() == 0 ? text : text.subSequence(0, text.length() - 1));
                });
            }
            keys.addView(key);
        }
        layout.addView(keys);
        return layout;
    }

    @Override
    protected void onDocumentAvailable(Document document) {
        // The typed number is looked up only on OK.
    }

    private void openTypedEntity() {
        String number = input.getText().toString();
        // The field is cleared before the lookup, so it starts empty after a hit or a miss; the
        // toast uses the saved copy.
        input.setText("");
        SACOEntity entity = getDocument().findByIdentifier(number);
        if (entity == null) {
            Toast.makeText(getActivity(), getString(R.string.keypad_unknown_number, number), Toast.LENGTH_SHORT).show();
        } else {
            // The found entity is reported with this module's container as its parent.
            getHandler().onChildSelected(getContainer(), entity);
        }
    }
}
