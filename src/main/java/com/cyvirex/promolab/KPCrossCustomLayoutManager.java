/*
 * Grid layout manager whose smooth scrolls run at a fixed physical speed: each
 * smoothScrollToPosition call builds a one-off LinearSmoothScroller that takes its direction from
 * the grid and its pace from the screen density.
 */
package com.cyvirex.promolab;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

class KPCrossCustomLayoutManager extends GridLayoutManager {

    /**
     * Time to scroll one inch: at 480 dpi, 500 / 480 ≈ 1.04 ms per pixel, so 480 pixels take 500
     * ms on any screen.
     */
    private static final float MILLISECONDS_PER_INCH = 500f;
    private Context mContext;

    public KPCrossCustomLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        mContext = context;
    }

    public KPCrossCustomLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
        mContext = context;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(mContext) {

            //This controls the direction in which smoothScroll looks
            //for your view
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Delegating to the grid makes the vector follow its orientation and reverse flag.
                return KPCrossCustomLayoutManager.this
                        .computeScrollVectorForPosition(targetPosition);
            }

            //This returns the milliseconds it takes to
            //scroll one pixel.
            @Override
            protected float calculateSpeedPerPixel
            (DisplayMetrics displayMetrics) {
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
