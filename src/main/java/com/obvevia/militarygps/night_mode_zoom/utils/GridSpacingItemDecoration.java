package com.obvevia.militarygps.night_mode_zoom.utils;

import com.obvevia.militarygps.SpacesItemDecoration;

/**
 * Equal gaps of spacing pixels between the cells of a grid of spanCount columns; with includeEdge
 * the outer edges get the same gap.
 */
public class GridSpacingItemDecoration extends SpacesItemDecoration {

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        super(spanCount, spacing, includeEdge);
    }
}
