/*
 * Builds the display for a transcription: configure puts the given text in a white, padded
 * TextView inside a black ScrollView and hands that to attachDisplay, so long text scrolls. The
 * padding is 16 dp, converted to pixels for this view.
 */
package de.ixlavan.sophia.view.media;

import android.content.Context;
import android.graphics.Color;
import android.widget.ScrollView;
import android.widget.TextView;

import de.ixlavan.sophia.util.LayoutUtil;
import de.ixlavan.sophia.widget.MediaWidget;

/**
 * Shows the text of a transcription, scrolling.
 */
public class TranscriptionView extends MediaWidget {

    private static final int PADDING_DP = 16;

    public static class Config {
        public final String text;

        public Config(String text) {
            this.text = text;
        }
    }

    public TranscriptionView(Context context) {
        super(context);
    }

    /**
     * Each call builds new views, so a second call passes another ScrollView to attachDisplay.
     */
    public void configure(Config config) {
        TextView textView = new TextView(getContext());
        textView.setText(config.text);
        textView.setTextColor(Color.WHITE);
        int padding = LayoutUtil.toPixel(PADDING_DP, this);
        textView.setPadding(padding, padding, padding, padding);

        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setBackgroundColor(Color.BLACK);
        scrollView.addView(textView);
        attachDisplay(scrollView);
    }
}
