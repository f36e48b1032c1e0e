/*
 * TextView that claims focus at all times, so focus-driven behaviour such as marquee scrolling
 * keeps running; focus losses, for the view or its window, never reach TextView.
 */
package com.dorvano.the.nature.healing;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that always reports itself as focused.
 */
public class ScrollingTextView extends TextView
{
    public ScrollingTextView(
        Context context) {
        super(context);
    }

    public ScrollingTextView(
        Context context,
        AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(
        Context context,
        AttributeSet attrs,
        int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(
        boolean focused,
        int direction,
        Rect previouslyFocusedRect) {
        // Losses are dropped, so TextView's focus-loss handling never runs.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(
        boolean focused) {
        // Same for the window: losing window focus is not passed to TextView.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
