/*
 * TextView that always reports itself focused and passes on only focus gains, so its text keeps
 * scrolling once it no longer fits, even while another view holds focus.
 */
package com.mivorio.dev295341.app289476;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView which is always focused, forcing it to scroll if it's text is too long to display.
 */
public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        // Always true, whatever the real focus, so TextView behaves as if focused.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Focus losses are swallowed, matching isFocused always returning true.
        if(focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Losing window focus is likewise dropped; only gains reach TextView.
        if(focused)
            super.onWindowFocusChanged(focused);
    }
}
