package com.example.fanglala.Listener;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Gives a RecyclerView item clicks and long clicks: every child the list attaches gets the two
 * listeners, which find the item by the view they are handed.
 */
public class RecyclerViewClickSupport {

    public RecyclerViewClickSupport(RecyclerView recyclerView, final View.OnClickListener listener,
                                    final View.OnLongClickListener longListener) {
        // The listeners go onto each child as it attaches, and detaching clears them. This object
        // holds nothing itself; the registration lives on the RecyclerView.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(listener);
                view.setOnLongClickListener(longListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                view.setOnClickListener(null);
                view.setOnLongClickListener(null);
            }
        });
    }
}
