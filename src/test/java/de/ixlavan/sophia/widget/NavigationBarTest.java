/*
 * Tests NavigationBar's visibility flags and button replacement on a bar built in the Robolectric
 * application. Each test gets a new bar because JUnit makes a new instance per test. A hidden left
 * button stays INVISIBLE and a hidden right one GONE. A hidden middle button is INVISIBLE while
 * the right one is hidden and GONE while the right one shows.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.ixlavan.sophia.R;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class NavigationBarTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private final NavigationBar bar = new NavigationBar(context);

    private void assertVisibilities(int left, int middle, int right) {
        assertEquals(left, bar.getLeftButton().getVisibility());
        assertEquals(middle, bar.getMiddleButton().getVisibility());
        assertEquals(right, bar.getRightButton().getVisibility());
    }

    @Test
    public void buttonFlagsKeepSlotsAndMaskUnknownBits() {
        // the layout shows the left button only: the middle one keeps its slot
        assertVisibilities(VISIBLE, INVISIBLE, GONE);
        bar.setVisibleButtons(NavigationBar.RIGHT_BUTTON);
        assertVisibilities(INVISIBLE, GONE, VISIBLE);
        // 15 shows all three buttons, and bit 8, which the test treats as unknown, has no effect
        // when set alone further down.
        bar.setVisibleButtons(15);
        assertVisibilities(VISIBLE, VISIBLE, VISIBLE);
        // Hiding the middle and right buttons brings back the layout's starting visibilities.
        bar.setButtonVisibility(NavigationBar.MIDDLE_BUTTON | NavigationBar.RIGHT_BUTTON | 8, false);
        assertVisibilities(VISIBLE, INVISIBLE, GONE);
        bar.setButtonVisibility(8, true);
        assertVisibilities(VISIBLE, INVISIBLE, GONE);
    }

    @Test
    public void setButtonPutsTheNewViewInTheOldOnesPlace() {
        ViewGroup container = bar.findViewById(R.id.navbar_container);
        ViewGroup extras = bar.findViewById(R.id.navbar_extra_buttons);
        // The original left button's width, which its replacement must take over.
        int width = bar.getLeftButton().getLayoutParams().width;
        View left = new View(context);
        View middle = new View(context);

        bar.setButton(NavigationBar.LEFT_BUTTON, left, true);
        bar.setButton(NavigationBar.MIDDLE_BUTTON, middle, false);
        // Given two flags at once, the asserts below show that the left button is still the view
        // set first.
        bar.setButton(NavigationBar.LEFT_BUTTON | NavigationBar.RIGHT_BUTTON, new View(context), false);

        assertSame(left, bar.getLeftButton());
        assertSame(left, container.getChildAt(0));
        assertEquals(width, left.getLayoutParams().width);
        assertEquals(VISIBLE, left.getVisibility());
        // The new middle view sits first in the extra buttons container, before the right button,
        // with a WRAP_CONTENT width. Passing false leaves it INVISIBLE until the flags show it.
        assertSame(middle, extras.getChildAt(0));
        assertSame(bar.getRightButton(), extras.getChildAt(1));
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, middle.getLayoutParams().width);
        assertEquals(INVISIBLE, middle.getVisibility());
        bar.setVisibleButtons(NavigationBar.MIDDLE_BUTTON);
        assertEquals(VISIBLE, middle.getVisibility());
    }
}
