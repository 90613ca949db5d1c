/*
 * Tests that ToggleButton's width is its wider text plus its horizontal padding. The width is kept
 * through checked changes, updated on a new padding, and set when a parent adds the button.
 */
package de.ixlavan.sophia.widget;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ToggleButtonTest {

    @Test
    public void keepsTheWidthOfItsWiderText() {
        ToggleButton button = new ToggleButton(RuntimeEnvironment.getApplication());
        button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        button.setPadding(10, 0, 20, 0);
        button.setTextOn("Ausgeschaltet");
        button.setTextOff("An");
        // "Ausgeschaltet" is the wider text, so the width is its measure plus 10 + 20 padding.
        int width = (int) (button.getPaint().measureText("Ausgeschaltet") + 30);
        assertEquals(width, button.getLayoutParams().width);

        button.setChecked(true);
        assertEquals(width, button.getLayoutParams().width);
        button.setChecked(false);
        assertEquals(width, button.getLayoutParams().width);

        button.setPadding(10, 0, 40, 0);
        // The right padding grows by 20, so the width does too.
        assertEquals(width + 20, button.getLayoutParams().width);

        ToggleButton added = new ToggleButton(RuntimeEnvironment.getApplication());
        added.setTextOn("Ausgeschaltet");
        added.setTextOff("An");
        // No layout params were set on this button, yet after addView its width still follows the
        // same rule.
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(added);
        assertEquals((int) (added.getPaint().measureText("Ausgeschaltet") + added.getPaddingLeft() + added.getPaddingRight()),
                added.getLayoutParams().width);
    }
}
