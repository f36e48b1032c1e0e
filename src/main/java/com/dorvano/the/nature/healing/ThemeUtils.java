package com.dorvano.the.nature.healing;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Colours of the toolbar theme (the style the app theme names in toolbar_theme) for the player
 * controls. Styles are passed around as ids: resolveAttr and getTheme record the application
 * Context, and the getters taking only a style id read the style through it.
 */
public final class ThemeUtils
{
    /**
     * Set only by resolveAttr and getTheme; the getters that take a style id need one of them to
     * have run first.
     */
    private static Context appContext;

    private ThemeUtils() {
    }

    /** The style the theme attribute attr of context's theme refers to, or 0 when it is unset. */
    public static int resolveAttr(Context context, int attr) {
        // The application Context is stored, not the Activity, so this static field does not keep
        // a screen alive.
        appContext = context.getApplicationContext();
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            // 0 when the theme does not set attr.
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The style id for the colour getters below; records context's application for them. */
    public static int getTheme(Context context, int style) {
        appContext = context.getApplicationContext();
        return style;
    }

    /** A Context themed with style, for the Context forms of the getters. */
    public static Context loadThemeContext(Context context, int style) {
        // Based on the application Context, so the style is layered on the application's theme
        // rather than on the calling screen's theme.
        return new ContextThemeWrapper(context.getApplicationContext(), style);
    }

    /** The style's primary text colour. */
    public static int getTextColor(int style) {
        return getTextColor(loadThemeContext(appContext, style));
    }

    /** The primary text colour of a themed Context. */
    public static int getTextColor(Context themed) {
        return color(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The style's accent colour, or fallback when it has none. */
    public static int getAccentColor(int style, int fallback) {
        return getAccentColor(loadThemeContext(appContext, style), fallback);
    }

    /** The accent colour of a themed Context, or fallback when it has none. */
    public static int getAccentColor(Context themed, int fallback) {
        return color(themed, android.R.attr.colorAccent, fallback);
    }

    /** The style's primary (bar) colour. */
    public static int getPrimaryColor(Context context, int style) {
        return color(loadThemeContext(context, style), android.R.attr.colorPrimary, Color.BLACK);
    }

    /** Black or white, whichever reads better on color. */
    public static int getContrastingColor(int color) {
        // Weighted brightness from 0 to 255, since the weights sum to 1000. Yellow (255, 255, 0)
        // gives 225, so black is chosen.
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587
                + Color.blue(color) * 114) / 1000;
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }

    /** textColor for icons on primary, unless it does not stand out there: then black or white. */
    public static int getIconColor(int primary, int textColor) {
        int readable = getContrastingColor(primary);
        // If textColor calls for the same contrast colour as primary, it is too close to primary.
        // On dark blue with black text both give white, so white is used.
        return readable == getContrastingColor(textColor) ? readable : textColor;
    }

    private static int color(Context themed, int attr, int fallback) {
        TypedArray values = themed.obtainStyledAttributes(new int[] { attr });
        try {
            // Returns fallback when the theme leaves attr unset.
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
