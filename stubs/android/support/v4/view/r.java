// Stand-in for the support library's ViewCompat, under the shortened name android.support.v4.view.r
// that the code calls: c redraws a view on the next animation frame.
package android.support.v4.view;

import android.view.View;

public class r {
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
