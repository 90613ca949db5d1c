package de.ixlavan.sophia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A button that shows an icon text, one of the R.string.icon_* words or symbols.
 */
public class FontIcon extends TextView {

    public FontIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }
}
