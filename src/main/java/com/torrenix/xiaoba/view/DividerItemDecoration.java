package com.torrenix.xiaoba.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.torrenix.xiaoba.R;

/**
 * Spacing between the items of the two-column discover grid: half a spacing on each column's
 * inner side (one spacing between the columns, as DiscoverAdapter sizes them) and one below.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public DividerItemDecoration(Context context) {
        spacing = context.getResources().getDimensionPixelSize(R.dimen.discover_item_spacing);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
        if (params.getSpanIndex() == 0) {
            outRect.set(0, 0, spacing / 2, spacing);
        } else {
            outRect.set(spacing - spacing / 2, 0, 0, spacing);
        }
    }
}
