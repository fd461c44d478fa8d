package com.dx.dxloadingbutton.lib;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the dxloadingbutton library's LoadingButton: a button that shows its state (idle,
 * loading, successful, failed) by its text and colour.
 */
public class LoadingButton extends Button {

    private final CharSequence idleText;

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        idleText = getText();
        reset();
    }

    public void startLoading() {
        show("Sending…", Color.parseColor("#FF8F00"), false);
    }

    public void loadingSuccessful() {
        show("Sent", Color.parseColor("#2E7D32"), false);
    }

    public void loadingFailed() {
        show("Failed", Color.parseColor("#C62828"), true);
    }

    public void reset() {
        show(idleText, Color.parseColor("#1565C0"), true);
    }

    private void show(CharSequence text, int color, boolean enabled) {
        setText(text);
        setBackgroundColor(color);
        setTextColor(Color.WHITE);
        setEnabled(enabled);
    }
}
