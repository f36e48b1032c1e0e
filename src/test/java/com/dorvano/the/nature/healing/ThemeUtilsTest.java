/*
 * Checks ThemeUtils on three jobs: resolving a theme attribute to a style resource, building a
 * theme from that style and reading its text colour, and choosing an icon colour from a bar colour
 * and a text colour.
 */
package com.dorvano.the.nature.healing;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void colorsComeFromTheToolbarThemeOfTheAppTheme() {
        Context screen = new ContextThemeWrapper(app, R.style.AppTheme);
        int style = ThemeUtils.resolveAttr(screen, R.attr.toolbar_theme);
        // AppTheme points toolbar_theme at the platform's dark action-bar overlay.
        assertEquals(android.R.style.ThemeOverlay_Material_Dark_ActionBar, style);
        // The dark toolbar theme has white text (87% opaque), where the light app theme has black.
        assertEquals(0xdeffffff, ThemeUtils.getTextColor(ThemeUtils.getTheme(screen, style)));
    }

    @Test
    public void aThemeWithoutToolbarThemeGivesNoStyle() {
        Context screen = new ContextThemeWrapper(app, android.R.style.Theme_Material_Light);
        // An attribute the theme does not define resolves to 0 instead of throwing.
        assertEquals(0, ThemeUtils.resolveAttr(screen, R.attr.toolbar_theme));
    }

    @Test
    public void iconsKeepTheTextColourOnlyWhereItStandsOutOnTheBar() {
        // Yellow text on near-black (0xff212121) is kept. Dark grey 0xff333333 on the same bar is
        // replaced by white, and near-white 0xffeeeeee on yellow by black.
        assertEquals(0xffffeb3b, ThemeUtils.getIconColor(0xff212121, 0xffffeb3b));
        assertEquals(Color.WHITE, ThemeUtils.getIconColor(0xff212121, 0xff333333));
        assertEquals(Color.BLACK, ThemeUtils.getIconColor(0xffffeb3b, 0xffeeeeee));
    }
}
