package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** A SwipeRefreshLayout whose pull can start from any of several children, not just its first. */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private int[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildren = ids;
    }

    /** The pull may start when a shown swipeable child is scrolled to its top. */
    @Override
    public boolean canChildScrollUp() {
        if (swipeableChildren == null)
            return super.canChildScrollUp();
        for (int id : swipeableChildren) {
            View child = findViewById(id);
            if (child != null && child.isShown() && !child.canScrollVertically(-1))
                return false;
        }
        return true;
    }
}
