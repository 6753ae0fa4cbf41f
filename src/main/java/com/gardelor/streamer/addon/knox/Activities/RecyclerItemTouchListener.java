/*
 * Passes every touch the RecyclerView offers for interception to a GestureDetector. A completed
 * single tap reports the child under the touch as a click, and the detector's long-press callback
 * reports it as a long press. The listener never intercepts, so rows and scrolling still get every
 * event.
 */
package com.gardelor.streamer.addon.knox.Activities;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns a tap or a long press on a RecyclerView row into a call with the row's adapter position.
 */
public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongPress(View view, int position);
    }

    private final GestureDetector detector;
    private final OnItemClickListener listener;

    public RecyclerItemTouchListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
        this.listener = listener;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes detector.onTouchEvent return true for the up event of a
                // tap, and that is what triggers onItemClick.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The child is looked up at the long-press event's coordinates, so a press over
                // empty space reports nothing.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    // getChildAdapterPosition can be RecyclerView.NO_POSITION (-1) for a child
                    // that is being removed, and the listener gets that value unchanged.
                    listener.onItemLongPress(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        // The child check comes first, but the detector still only sees events that land on a row.
        if (child != null && detector.onTouchEvent(e)) {
            listener.onItemClick(child, view.getChildAdapterPosition(child));
        }
        // Returning false keeps the gesture with the RecyclerView, so both callbacks are side
        // notifications only.
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
