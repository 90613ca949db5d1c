/*
 * Recomputes a fixed width from the wider of the on and off texts plus horizontal padding after
 * each change of text, background, padding, layout params or checked state. It writes that width
 * into the layout params, so toggling never changes the button's size.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * An override for the toggle button class which simply keeps the size a constant.
 */
public class ToggleButton extends android.widget.ToggleButton {

    /**
     * Last width written into the layout params. -1 means none has been applied, which forces the
     * next update to write one.
     */
    private float buttonWidth = -1;

    public ToggleButton(Context context) {
        super(context);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void setTextOff(CharSequence textOff) {
        super.setTextOff(textOff);

        updateButtonWidth();
    }

    @Override
    public void setTextOn(CharSequence textOn) {
        super.setTextOn(textOn);

        updateButtonWidth();
    }

    @Override
    public void setBackgroundDrawable(Drawable d) {
        super.setBackgroundDrawable(d);

        updateButtonWidth();
    }

    /**
     * New params hold their own width, so the width is applied to them again.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);

        buttonWidth = -1;
        updateButtonWidth();
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);

        updateButtonWidth();
    }


    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        updateButtonWidth();
    }


    private void updateButtonWidth() {
        // width is the wider of both texts plus horizontal padding
        CharSequence textOn = this.getTextOn();
        CharSequence textOff = this.getTextOff();

        // Nothing is measured until both texts exist, so a null text on either side leaves the
        // width untouched.
        if (textOn != null && textOff != null) {
            Paint paint = getPaint();
            float maxTextWidth = Math.max(
                    paint.measureText(textOn.toString()),
                    paint.measureText(textOff.toString())
            );
            float currentWidth = maxTextWidth + (this.getPaddingLeft() + this.getPaddingRight());

            ViewGroup.LayoutParams params = this.getLayoutParams();
            // Without layout params nothing can be written, and setLayoutParams applies the width
            // later. The cache check skips a layout pass when nothing changed: text widths 80 and
            // 120 with padding 16 and 16 write 152 once, and later calls stop here.
            if (params != null && currentWidth != buttonWidth) {
                buttonWidth = currentWidth;
                params.width = (int) currentWidth;
                requestLayout();
            }
        }

    }

}
