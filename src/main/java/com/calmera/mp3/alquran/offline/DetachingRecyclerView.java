package com.calmera.mp3.alquran.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that detaches its adapter when it is removed from the window,
 * so the adapter is not leaked when the activity is destroyed.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public DetachingRecyclerView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Swapping in null with true removes and recycles the existing views and releases the
        // adapter; after a reattach the list stays empty until an adapter is set again.
        this.swapAdapter(null, true);
    }
}
