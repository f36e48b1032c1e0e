/*
 * LinearLayout that paints a scrim drawable over the edge strips covered by system window insets,
 * working like the frame-layout variant. fitSystemWindows copies and consumes the insets and
 * schedules a redraw; draw paints the drawable into four strips after the children. The drawable
 * is read from the ScrimInsetsFrameLayout styleable, so both layouts accept the same attribute.
 */
package com.dorvano.the.nature.healing;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    /**
     * One Rect reused for all four strips so each frame allocates nothing.
     */
    private Rect scrimBounds = new Rect();

    public interface InsetsCallback {

    }

    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, /* default style */ 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray array = context.obtainStyledAttributes(attrs,
                                                        ResourceIds.Styleables.ScrimInsetsFrameLayout,
                                                        defStyle,
                                                        /* default style resource */ 0);
        if (array == null) {
            return;
        }

        // Index 0 is the first attribute of the styleable; an unset attribute leaves the drawable
        // null and no scrim is painted.
        scrimDrawable = array.getDrawable(0);

        // Returns the TypedArray to the pool; nothing may read it afterwards.
        array.recycle();

        // Skips the draw pass until fitSystemWindows supplies insets and confirms a drawable
        // exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();

            // Translating by the scroll position keeps the strips pinned to the view's visible
            // edges.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // Left and right strips run between the top and bottom strips; with width 1080, left 0
            // and right 48 the right strip covers x 1032 to 1080 and the left one is empty.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A private copy, so later edits to the passed Rect cannot change what draw uses.
        this.insets = new Rect(insets);

        setWillNotDraw(scrimDrawable == null);

        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // True marks the insets consumed, so child views receive none.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Registering the view as callback lets the drawable request redraws; removing it on
            // detach drops the drawable's reference to the view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }


    public void setOnInsetsCallback(InsetsCallback callback) {
        insetsCallback = callback;
    }
}
