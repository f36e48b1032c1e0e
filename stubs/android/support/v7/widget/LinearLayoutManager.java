// Stand-in for the support library's android.support.v7.widget.LinearLayoutManager: the vertical
// layout of a RecyclerView, asked for its first wholly visible row and told where to scroll.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager {
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.findFirstCompletelyVisibleRow();
    }

    public void scrollToPosition(int position) {
        // Dropped when unattached, unlike the library.
        if (recyclerView != null) {
            recyclerView.scrollToRow(position);
        }
    }
}
