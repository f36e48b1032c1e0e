// Stand-in for the support library's android.support.v4.view.MenuItemCompat, under the method names
// the code calls: b shows a menu item's action view (the refresh spinner), a hides it again.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
