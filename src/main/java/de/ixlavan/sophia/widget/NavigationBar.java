package de.ixlavan.sophia.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.ixlavan.sophia.R;

/**
 * A navigation bar with up to three buttons, a title and a detail text.
 */
public class NavigationBar extends FrameLayout {

    private static final String LOG_TAG = "NavigationBar";
    /**
     * Distinct bits so buttons can be combined; ALL_BUTTONS is 1 | 2 | 4 = 7.
     */
    public static final int LEFT_BUTTON = 1;
    public static final int MIDDLE_BUTTON = 2;
    public static final int RIGHT_BUTTON = 4;
    public static final int ALL_BUTTONS = LEFT_BUTTON | MIDDLE_BUTTON | RIGHT_BUTTON;

    private View leftButton;
    private View middleButton;
    private View rightButton;
    private int buttonFlags = 0;

    public NavigationBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NavigationBar(Context context) {
        super(context);
        init(context);
    }

    private void init(final Context context) {
        // The layout must be inflated into this view before the findViewById calls below.
        inflate(context, R.layout.navigation_bar, this);

        leftButton = findViewById(R.id.navbar_left_button);
        // if the context happens to be an activity the left-most button acts like the back
        // button by closing the associated activity
        if (context instanceof Activity) {
            leftButton.setClickable(true);
            leftButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Activity) context).finish();
                }
            });
        }

        middleButton = findViewById(R.id.navbar_middle_button);
        rightButton = findViewById(R.id.navbar_right_button);

        // Starting flags come from the layout. A button not VISIBLE there starts hidden and may
        // become GONE in applyButtonFlags.
        if (leftButton.getVisibility() == VISIBLE) {
            buttonFlags |= LEFT_BUTTON;
        }
        if (middleButton.getVisibility() == VISIBLE) {
            buttonFlags |= MIDDLE_BUTTON;
        }
        if (rightButton.getVisibility() == VISIBLE) {
            buttonFlags |= RIGHT_BUTTON;
        }
        applyButtonFlags();
    }

    /**
     * Sets the text in the navigation bar to the given string.
     *
     * @param titleText The text to display. Use an empty string or null to display no text.
     */
    public void setTitle(CharSequence titleText) {
        // Null shows no text, like an empty string.
        if (titleText == null) {
            titleText = "";
        }
        TextView tv = findViewById(R.id.navbar_title);
        tv.setText(titleText);
        // Clears any image title so only the text remains.
        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    public void setTitle(int resId) {
        TextView tv = findViewById(R.id.navbar_title);
        // An image title clears the text; a resId of 0 sets no drawable.
        tv.setText("");
        tv.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    public void setTitle(int resIdPortrait, int resIdLandscape) {
        // Any orientation other than portrait, including undefined, uses the landscape resource.
        int resId = resIdLandscape;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            resId = resIdPortrait;
        }
        setTitle(resId);
    }

    /**
     * Sets the text in the smaller text link under the title.
     *
     * @param detailsText The text to display. Use null to hide the detail text.
     */
    public void setDetailText(String detailsText) {
        TextView tv = findViewById(R.id.navbar_details);
        // Null hides the detail text with GONE, so it takes no space.
        if (detailsText == null) {
            tv.setVisibility(GONE);
        } else {
            tv.setText(detailsText);
            tv.setVisibility(VISIBLE);
        }
    }

    /** Returns the view reference for the left-most button. */
    public View getLeftButton() {
        return leftButton;
    }

    /** Returns the view reference for the middle button. */
    public View getMiddleButton() {
        return middleButton;
    }

    /** Returns the view reference for the right-most button. */
    public View getRightButton() {
        return rightButton;
    }

    /**
     * Sets the visibility for the regular buttons.
     *
     * @param visibilityFlags Bitmask of LEFT_BUTTON, MIDDLE_BUTTON, or RIGHT_BUTTON.
     * @return This navigation bar object for chaining calls.
     */
    public NavigationBar setVisibleButtons(int visibilityFlags) {
        // Bits outside ALL_BUTTONS are dropped, e.g. 15 becomes 7.
        buttonFlags = visibilityFlags & ALL_BUTTONS;
        applyButtonFlags();
        return this;
    }

    /**
     * Sets the visibility of a single button.
     *
     * @param whichButton Button identifier like LEFT_BUTTON.
     * @param visible True if the button should get visible, false to hide it.
     * @return This navigation bar object for chaining calls.
     */
    public NavigationBar setButtonVisibility(int whichButton, boolean visible) {
        if (visible) {
            // Several buttons may be given in one call; unknown bits are masked off.
            buttonFlags |= (whichButton & ALL_BUTTONS);
        } else {
            buttonFlags &= ~(whichButton & ALL_BUTTONS);
        }
        applyButtonFlags();
        return this;
    }

    /** Updates the visibilities of the three possible buttons according to buttonFlags. */
    private void applyButtonFlags() {
        boolean isLeftVisible = (buttonFlags & LEFT_BUTTON) != 0;
        boolean isMiddleVisible = (buttonFlags & MIDDLE_BUTTON) != 0;
        boolean isRightVisible = (buttonFlags & RIGHT_BUTTON) != 0;

        int middleVisibility = isMiddleVisible ? VISIBLE : GONE;
        // With only the left button shown, the middle one stays INVISIBLE and keeps its slot.
        if (isLeftVisible && !isMiddleVisible && !isRightVisible) {
            middleVisibility = INVISIBLE;
        }
        int leftVisibility = isLeftVisible ? VISIBLE : GONE;
        if (!isLeftVisible && (isMiddleVisible || isRightVisible)) {
            // a hidden left button keeps its space while other buttons are shown
            leftVisibility = INVISIBLE;
        }
        leftButton.setVisibility(leftVisibility);
        middleButton.setVisibility(middleVisibility);
        rightButton.setVisibility(isRightVisible ? VISIBLE : GONE);
    }

    /**
     * Replaces existing navigation bar buttons with custom buttons.
     *
     * @param whichButton Button identifier like LEFT_BUTTON.
     * @param button The view to push into the layout.
     * @param keepWidth Keeps the width of the replaced button; otherwise the new button wraps its content.
     * @return This navigation bar object for chaining calls.
     */
    public NavigationBar setButton(int whichButton, View button, boolean keepWidth) {
        // these will be set to the correct button according to the position parameter
        View oldBtn;

        // Only a single flag is accepted; combined values like LEFT_BUTTON | RIGHT_BUTTON change
        // nothing.
        switch (whichButton) {
            case LEFT_BUTTON:
                oldBtn = leftButton;
                leftButton = button;
                break;
            case MIDDLE_BUTTON:
                oldBtn = middleButton;
                middleButton = button;
                break;
            case RIGHT_BUTTON:
                oldBtn = rightButton;
                rightButton = button;
                break;
            default:
                // invalid value, skip processing
                return this;
        }

        ViewGroup parent;
        // The left button sits in navbar_container, the others in navbar_extra_buttons.
        if (whichButton == LEFT_BUTTON) {
            parent = findViewById(R.id.navbar_container);
        } else {
            parent = findViewById(R.id.navbar_extra_buttons);
        }
        int index = parent.indexOfChild(oldBtn);
        parent.removeView(oldBtn);

        // The new button reuses the old layout params; without keepWidth only the width changes.
        ViewGroup.LayoutParams params = oldBtn.getLayoutParams();
        if(!keepWidth) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // The new button takes the old one's place in that container.
        parent.addView(button, index, params);
        // Inheriting the old visibility keeps the view in line with buttonFlags.
        button.setVisibility(oldBtn.getVisibility());
        return this;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the three current button views are updated; a button set later keeps its own
        // clickable state.
        super.setEnabled(enabled);
        leftButton.setClickable(enabled);
        middleButton.setClickable(enabled);
        rightButton.setClickable(enabled);
    }

    /**
     * Updates the icon of any of the existing buttons.
     *
     * @param whichButton Button identifier like LEFT_BUTTON.
     * @param iconResNum Value from strings.xml with the font icon code point.
     * @return This navigation bar object for chaining calls.
     */
    public NavigationBar setButtonIcon(int whichButton, int iconResNum) {
        View button = null;
        switch (whichButton) {
            case LEFT_BUTTON:
                button = leftButton;
                break;
            case MIDDLE_BUTTON:
                button = middleButton;
                break;
            case RIGHT_BUTTON:
                button = rightButton;
                break;
            default:
                Log.w(LOG_TAG, "Invalid button id: " + whichButton);
                // invalid button ID, the button stays null
                break;
        }

        // Only FontIcon buttons take the icon; other views and invalid ids leave everything
        // unchanged.
        if (button instanceof FontIcon) {
            ((FontIcon)button).setText(iconResNum);
        }
        return this;
    }
}
