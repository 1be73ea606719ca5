/*
 * Stand-in for androidx.recyclerview.widget.GridLayoutManager (androidx.recyclerview, an AAR that
 * the build cannot use): a vertical grid of spanCount equal columns, which the RecyclerView
 * stand-in lays out. The real class extends LinearLayoutManager; nothing here calls that one.
 */
package androidx.recyclerview.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private final int mSpanCount;

    public GridLayoutManager(Context context, int spanCount) {
        mSpanCount = spanCount;
    }

    @Override
    public int getSpanCount() {
        return mSpanCount;
    }
}
