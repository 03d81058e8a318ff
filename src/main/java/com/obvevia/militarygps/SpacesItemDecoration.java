/*
 * Gives each grid item offsets so that RecyclerView grid columns get even gaps, with or without
 * spacing at the outer edges and above the top row.
 */
package com.obvevia.militarygps;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final int spacing;
    private final boolean includeEdge;
    final private int spacing_top;

    public SpacesItemDecoration(int spanCount, int spacing, int spacing_top) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = true;
        this.spacing_top = spacing_top;
    }

    public SpacesItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        this.spacing_top = spacing;
    }


    @Override
    public void getItemOffsets(Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position
        int column = position % spanCount; // item column

        if (includeEdge) {
            // Each left offset equals spacing minus the previous column's right offset, so
            // adjacent offsets always add up to spacing despite integer division. With spacing 10
            // and three columns, column 0 gets 10 and 3, column 1 gets 7 and 6, and column 2 gets
            // 4 and 10.
            outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
            outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)
            if (position < spanCount) {
                // top edge
                outRect.top = spacing_top;
            }
            outRect.bottom = spacing_top;
        } else {
            // Without edges, the outer sides get 0, and only rows after the first get a top
            // offset.
            outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
            outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f / spanCount) * spacing)
            if (position >= spanCount) {
                outRect.top = spacing_top; // item top
            }
        }
    }
}
