// Stand-in for the support library's android.support.v4.view.ViewCompat: postInvalidateOnAnimation
// redraws a view on the next animation frame.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
