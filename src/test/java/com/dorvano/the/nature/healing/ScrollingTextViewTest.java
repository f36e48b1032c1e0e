/*
 * Inflates the radio controls and checks that the track title is set to marquee. It must still
 * report itself focused after its window loses focus and the play control requests focus, since
 * TextView only scrolls a marquee on a focused or selected view.
 */
package com.dorvano.the.nature.healing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrollingTextViewTest {
    @Test
    public void trackTitleKeepsItsMarqueeWhenFocusIsLost() {
        View controls = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.radio_controls, null);
        ScrollingTextView title = (ScrollingTextView) controls.findViewById(R.id.track_title);
        assertEquals(TextUtils.TruncateAt.MARQUEE, title.getEllipsize());
        title.onWindowFocusChanged(false);
        controls.findViewById(R.id.play).requestFocus();
        assertTrue(title.isFocused());
    }
}
