// Stand-in for the support library's android.support.v7.widget.RecyclerView with its Adapter and
// ViewHolder: a plain vertical scrolling list that shows one row per adapter item, creating each row
// through the adapter's onCreateViewHolder and filling it through onBindViewHolder.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
    public static final int NO_POSITION = -1;

    private final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    private int pendingScrollPosition = NO_POSITION;

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        // Binds every row again, adding or removing rows when the item count changed.
        public final void notifyDataSetChanged() {
            // Rebinds at once; the library defers binding to the next layout pass.
            if (recyclerView != null) {
                recyclerView.bindRows();
            }
        }
    }

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    // A hint for the real list's layout passes; this list measures its rows the same way either way.
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        for (ViewHolder holder : holders) {
            holder.position = NO_POSITION;
        }
        holders.clear();
        rows.removeAllViews();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
            bindRows();
        }
    }

    // This list keeps no pool of spare rows, so the recycling flag changes nothing.
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        setAdapter(adapter);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    @SuppressWarnings("unchecked")
    private void bindRows() {
        int count = adapter.getItemCount();
        while (holders.size() > count) {
            holders.remove(holders.size() - 1).position = NO_POSITION;
            rows.removeViewAt(rows.getChildCount() - 1);
        }
        // Binds every item into its own row; the library binds only rows on screen, reusing
        // holders.
        for (int position = 0; position < count; position++) {
            if (position == holders.size()) {
                // View type is always 0 here, unlike the library.
                ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
                holders.add(holder);
                rows.addView(holder.itemView);
            }
            ViewHolder holder = holders.get(position);
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
        }
    }

    // The first row lying wholly inside the list's padding box, or NO_POSITION.
    int findFirstCompletelyVisibleRow() {
        int top = getScrollY() + getPaddingTop();
        int bottom = getScrollY() + getHeight() - getPaddingBottom();
        for (int position = 0; position < holders.size(); position++) {
            View row = holders.get(position).itemView;
            int rowTop = rows.getTop() + row.getTop();
            if (rowTop >= top && rowTop + row.getHeight() <= bottom) {
                return position;
            }
        }
        return NO_POSITION;
    }

    // Scrolls at the next layout, so it also works before the rows have been laid out.
    void scrollToRow(int position) {
        pendingScrollPosition = position;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (pendingScrollPosition >= 0 && pendingScrollPosition < holders.size()) {
            scrollTo(0, rows.getTop() + holders.get(pendingScrollPosition).itemView.getTop());
        }
        pendingScrollPosition = NO_POSITION;
    }
}
