/*
 * Every touch that reaches the RecyclerView is fed to a GestureDetector, and false is always
 * returned, so the list keeps getting the events for scrolling. A completed tap is reported
 * through onClick from onInterceptTouchEvent. A long press is reported through onLongClick from
 * the detector's own callback. The row under the finger is looked up on each event.
 */
package ru.dalnoto.myrecipes.abstracts;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a tap or a long press over a RecyclerView row into onClick or onLongClick with that row
 * and its adapter position. Touches are only watched, never taken, so the list still scrolls.
 */
public class MyRecycleViewItemTouchListener implements RecyclerView.OnItemTouchListener {

    private final GestureDetector gestureDetector;
    private final RecyclerViewItemClickListener clickListener;

    public interface RecyclerViewItemClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    public MyRecycleViewItemTouchListener(Context context, final RecyclerView recyclerView, final RecyclerViewItemClickListener clickListener) {
        this.clickListener = clickListener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true here makes gestureDetector.onTouchEvent return true for the up
                // event of a tap, which is the signal onInterceptTouchEvent checks.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                // findChildViewUnder gives null over empty space below or between rows, so a press
                // there reports nothing.
                if (child != null) {
                    clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // The child is looked up before the event goes to the detector, and a tap reports only
        // when a row was under the finger.
        if (gestureDetector.onTouchEvent(e) && child != null) {
            clickListener.onClick(child, rv.getChildAdapterPosition(child));
        }
        // With interception refused, this listener's onTouchEvent is never called, which is why it
        // and onRequestDisallowInterceptTouchEvent stay empty.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
