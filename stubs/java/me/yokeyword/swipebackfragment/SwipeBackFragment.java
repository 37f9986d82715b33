/*
 * Stand-in for me.yokeyword.swipebackfragment.SwipeBackFragment, which no registry here serves.
 * Written from the app's use: a support Fragment whose attachToSwipeBack(View) wraps the
 * fragment's view so that dragging it from the left edge moves it with the finger; letting go
 * past a third of the width (or with a quick fling to the right) pops the fragment off the back
 * stack, otherwise the view slides back.
 */
package me.yokeyword.swipebackfragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeBackFragment extends Fragment {

    protected View attachToSwipeBack(View view) {
        // Only the fragment's own view moves: this stub draws no edge shadow or scrim over the
        // view beneath, both of which the library's SwipeBackLayout draws.
        SwipeBackLayout layout = new SwipeBackLayout(view.getContext());
        layout.addView(view);
        return layout;
    }

    private void swipedBack() {
        FragmentManager manager = getFragmentManager();
        if (manager != null) manager.popBackStack();
    }

    private class SwipeBackLayout extends FrameLayout {
        private final int edgeSize;
        private final int touchSlop;
        private final int minFlingVelocity;
        private boolean fromEdge;
        private boolean dragging;
        private float downX;
        private float downY;
        private VelocityTracker velocityTracker;

        SwipeBackLayout(Context context) {
            super(context);
            edgeSize = (int) (20 * context.getResources().getDisplayMetrics().density);
            ViewConfiguration configuration = ViewConfiguration.get(context);
            touchSlop = configuration.getScaledTouchSlop();
            minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            track(ev);
            return dragging;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            track(ev);
            if (dragging) {
                View content = getChildAt(0);
                switch (ev.getActionMasked()) {
                    case MotionEvent.ACTION_MOVE:
                        content.setTranslationX(Math.max(0, ev.getX() - downX));
                        break;
                    case MotionEvent.ACTION_UP:
                        velocityTracker.computeCurrentVelocity(1000);
                        boolean back = content.getTranslationX() > getWidth() / 3f
                                || velocityTracker.getXVelocity() > minFlingVelocity;
                        settle(content, back);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        settle(content, false);
                        break;
                }
            }
            // Keep receiving the gesture that started at the edge.
            return fromEdge;
        }

        private void track(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    fromEdge = downX < edgeSize;
                    dragging = false;
                    if (velocityTracker != null) velocityTracker.recycle();
                    velocityTracker = VelocityTracker.obtain();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getX() - downX;
                    if (fromEdge && !dragging && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                        dragging = true;
                        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    break;
            }
            if (velocityTracker != null) velocityTracker.addMovement(ev);
        }

        private void settle(View content, final boolean back) {
            dragging = false;
            fromEdge = false;
            content.animate().translationX(back ? getWidth() : 0).setDuration(200)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if (back) swipedBack();
                        }
                    });
        }
    }
}
