/*
 * A RecyclerView that clears its adapter each time it is detached from a window; the constructors
 * only forward to the platform ones.
 */
package com.mivorio.dev295341.app1010503;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true recycles the current item views along with dropping the adapter, so a
        // reattached view shows nothing until an adapter is set again.
        swapAdapter(null, true);
    }
}
