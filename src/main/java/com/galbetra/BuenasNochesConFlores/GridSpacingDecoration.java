package com.galbetra.BuenasNochesConFlores;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Adds an even spacing between the cells of a grid.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    // Half the spacing on each side of a cell, in pixels
    private final int halfSpacing;

    public GridSpacingDecoration(final Context context, final float spacingDp) {
        halfSpacing = Math.round(spacingDp * context.getResources().getDisplayMetrics().density / 2);
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent,
                               final RecyclerView.State state) {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
