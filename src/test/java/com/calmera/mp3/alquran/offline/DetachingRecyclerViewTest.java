/*
 * Checks that a DetachingRecyclerView drops its adapter and child views once it is taken out of an
 * activity's window. A three-item adapter is set, the list is laid out so that it holds three
 * children, and then the list is removed from its parent.
 */
package com.calmera.mp3.alquran.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    @Test
    public void givesUpAdapterWhenLeavingWindow() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // A minimal adapter: each row is a plain TextView, and the anonymous subclass is needed
        // because ViewHolder is abstract.
        final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("Surah " + (position + 1));
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        };
        list.setAdapter(adapter);
        activity.setContentView(list);
        // With no measure and layout pass, no children are created. The 480 by 800 bounds give the
        // three short rows room to appear.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertSame(adapter, list.getAdapter());
        assertEquals(3, list.getChildCount());

        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());
    }
}
