/*
 * Checks that the frame, linear and relative scrim-inset layouts each paint their insetForeground
 * colour over the inset bands only. Each layout gets the same red attribute and insets, is laid
 * out at 100 by 100 and drawn into a bitmap. Pixels inside and outside the bands are then sampled.
 */
package com.dorvano.the.nature.healing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScrimInsetsLayoutTest {
    @Test
    public void eachLayoutPaintsItsScrimOverTheInsetsOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        // Insets of left 5, top 10, right 0 and bottom 20 give bands at x 0 to 4, y 0 to 9 and y
        // 80 to 99, and none on the right. So (50,5), (50,90) and (2,50) fall inside a band, while
        // (50,50) and (98,50) fall outside.
        Rect insets = new Rect(5, 10, 0, 20);
        ViewGroup frame = new ScrimInsetsFrameLayout(activity, attrs);
        ViewGroup linear = new ScrimInsetsLinearLayout(activity, attrs);
        ViewGroup relative = new ScrimInsetsRelativeLayout(activity, attrs);
        // Each layout reports the insets as consumed by returning true.
        assertTrue(((ScrimInsetsFrameLayout) frame).fitSystemWindows(insets));
        assertTrue(((ScrimInsetsLinearLayout) linear).fitSystemWindows(insets));
        assertTrue(((ScrimInsetsRelativeLayout) relative).fitSystemWindows(insets));

        for (View layout : new View[] {frame, linear, relative}) {
            // ViewGroups are flagged to skip their own drawing by default, so a scrim layout has
            // to clear willNotDraw to paint anything.
            assertFalse(layout.willNotDraw());
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 100);
            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            assertEquals(Color.RED, bitmap.getPixel(50, 5));
            assertEquals(Color.RED, bitmap.getPixel(50, 90));
            assertEquals(Color.RED, bitmap.getPixel(2, 50));
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(98, 50));
        }
    }
}
