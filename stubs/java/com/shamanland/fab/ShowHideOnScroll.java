/*
 * Stand-in for com.shamanland.fab.ShowHideOnScroll, which no registry here serves. Written from
 * the app's call: set as the OnTouchListener of a list, it slides the given view off the bottom
 * while the finger moves up (the list scrolls down) and back while it moves down. It never
 * consumes the touch, so the list still scrolls.
 */
package com.shamanland.fab;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class ShowHideOnScroll implements View.OnTouchListener {
    private final View view;
    private final int touchSlop;
    private boolean tracking;
    private float lastY;
    private boolean hidden;

    public ShowHideOnScroll(View view) {
        this.view = view;
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A list whose rows take the down event only hands over the moves once it scrolls.
                if (!tracking) {
                    tracking = true;
                    lastY = event.getY();
                }
                float dy = event.getY() - lastY;
                if (Math.abs(dy) > touchSlop) {
                    setHidden(dy < 0);
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                break;
        }
        return false;
    }

    private void setHidden(boolean hide) {
        if (hidden == hide) return;
        hidden = hide;
        View parent = (View) view.getParent();
        float distance = hide && parent != null ? parent.getHeight() - view.getTop() : 0;
        view.animate().translationY(distance).setDuration(200);
    }
}
