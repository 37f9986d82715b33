/*
 * A vertical wheel picker. The item views come from a WheelViewAdapter and are kept as children
 * only for the rows that can be seen; the row in the middle is the current item. Dragging moves
 * the rows with the finger, a fling keeps them running, and once the wheel stops it settles on
 * the nearest row. Changing listeners hear every change of the current item (also from
 * setCurrentItem); scrolling listeners hear when a drag starts and when the wheel has settled.
 */
package com.example.mywheelview.widget.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Scroller;

import com.example.mywheelview.widget.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends ViewGroup {

    private static final int DEFAULT_VISIBLE_ITEMS = 5;
    private static final int SETTLE_DURATION = 300;

    private WheelViewAdapter viewAdapter;
    private int currentItem = 0;
    private int visibleItems = DEFAULT_VISIBLE_ITEMS;

    /**
     * Height of one row in pixels, known after the first measure.
     */
    private int itemHeight = 0;
    /**
     * How far the rows are moved from their rest position; positive moves them down, so earlier
     * items come towards the middle. Kept within half a row except at the two ends.
     */
    private int scrollOffset = 0;
    /**
     * Adapter indices held as children: child k shows item firstItem + k.
     */
    private int firstItem = 0;
    private int lastItem = -1;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();

    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downY;
    private float lastTouchY;
    private boolean dragging = false;
    /**
     * True from the start of a drag until the wheel has settled.
     */
    private boolean scrollingPerformed = false;
    /**
     * True while the settle animation runs, false while a fling runs.
     */
    private boolean justifying = false;
    private int lastScrollY;

    private final Paint linePaint = new Paint();

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            reload();
        }

        @Override
        public void onInvalidated() {
            reload();
        }
    };

    private final Runnable animation = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                int y = scroller.getCurrY();
                int delta = y - lastScrollY;
                lastScrollY = y;
                boolean stopped = doScroll(delta);
                if (!(stopped && !justifying)) {
                    postOnAnimation(this);
                    return;
                }
                // A fling that ran into an end stops there and settles.
                scroller.forceFinished(true);
            }
            if (justifying) {
                justifying = false;
                scrollOffset = 0;
                positionChildren();
                finishScrolling();
            } else {
                justify();
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        linePaint.setColor(0xFFDDDDDD);
        linePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
    }

    public WheelViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        if (this.viewAdapter != null) {
            this.viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        this.viewAdapter = viewAdapter;
        if (viewAdapter != null) {
            viewAdapter.registerDataSetObserver(dataObserver);
        }
        reload();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Jumps to index (clamped to the items there are) without animation and tells the changing
     * listeners if the current item differs.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            currentItem = Math.max(0, index);
            return;
        }
        index = Math.max(0, Math.min(index, count - 1));
        stopAnimation();
        scrollOffset = 0;
        changeCurrentItem(index);
        positionChildren();
        finishScrolling();
    }

    public int getVisibleItems() {
        return visibleItems;
    }

    public void setVisibleItems(int visibleItems) {
        this.visibleItems = Math.max(1, visibleItems);
        updateItems(false);
        requestLayout();
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    /**
     * Rebuilds all children after the adapter or its data changed.
     */
    private void reload() {
        stopAnimation();
        scrollOffset = 0;
        int count = getItemsCount();
        if (count > 0 && currentItem > count - 1) currentItem = count - 1;
        updateItems(true);
        requestLayout();
        invalidate();
    }

    private void changeCurrentItem(int index) {
        if (index == currentItem) return;
        int old = currentItem;
        currentItem = index;
        updateItems(false);
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
            listener.onChanged(this, old, index);
        }
    }

    /**
     * Makes the children hold the rows around the current item, one more on each side than can be
     * seen at rest so that rows moving in are already there.
     */
    private void updateItems(boolean force) {
        int count = getItemsCount();
        int half = visibleItems / 2 + 1;
        int first = count == 0 ? 0 : Math.max(0, currentItem - half);
        int last = count == 0 ? -1 : Math.min(count - 1, currentItem + half);
        if (!force && first == firstItem && last == lastItem && getChildCount() == last - first + 1) {
            return;
        }
        List<View> recycled = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) recycled.add(getChildAt(i));
        removeAllViewsInLayout();
        firstItem = first;
        lastItem = last;
        for (int index = first; index <= last; index++) {
            View convertView = recycled.isEmpty() ? null : recycled.remove(0);
            View view = viewAdapter.getItem(index, convertView, this);
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(view);
            LayoutParams params = view.getLayoutParams();
            if (params == null) params = generateDefaultLayoutParams();
            addViewInLayout(view, -1, params, true);
            if (itemHeight > 0) measureItem(view);
        }
    }

    private void measureItem(View view) {
        int width = Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Without an exact height the wheel is visibleItems rows of the tallest item's natural height;
     * with one, that height is shared out evenly among the visible rows.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        updateItems(false);
        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - paddingH);
        int childWidthSpec = widthMode == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(widthSize,
                        widthMode == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        int naturalHeight = 0;
        int naturalWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            naturalHeight = Math.max(naturalHeight, child.getMeasuredHeight());
            naturalWidth = Math.max(naturalWidth, child.getMeasuredWidth());
        }
        if (naturalHeight == 0) {
            naturalHeight = (int) (36 * getResources().getDisplayMetrics().density);
        }
        int width = resolveSize(naturalWidth + paddingH, widthMeasureSpec);
        int height = resolveSize(naturalHeight * visibleItems + paddingV, heightMeasureSpec);
        setMeasuredDimension(width, height);
        itemHeight = Math.max(1, (height - paddingV) / visibleItems);
        for (int i = 0; i < getChildCount(); i++) measureItem(getChildAt(i));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        positionChildren();
    }

    private int getCenterTop() {
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        return getPaddingTop() + (contentHeight - itemHeight) / 2;
    }

    /**
     * Places every child at its row: item i sits (i - currentItem) rows from the middle, moved by
     * scrollOffset.
     */
    private void positionChildren() {
        if (itemHeight <= 0) return;
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int centerTop = getCenterTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getMeasuredHeight() != itemHeight) measureItem(child);
            int top = centerTop + (firstItem + i - currentItem) * itemHeight + scrollOffset;
            child.layout(left, top, right, top + itemHeight);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (itemHeight <= 0) return;
        // Two lines frame the middle row, which holds the current item.
        int top = getCenterTop();
        canvas.drawLine(getPaddingLeft(), top, getWidth() - getPaddingRight(), top, linePaint);
        canvas.drawLine(getPaddingLeft(), top + itemHeight, getWidth() - getPaddingRight(),
                top + itemHeight, linePaint);
    }

    /**
     * Moves the rows by delta pixels, making a row current whenever it comes within half a row of
     * the middle. Returns true when an end was reached and the movement was cut short.
     */
    private boolean doScroll(int delta) {
        int count = getItemsCount();
        if (count == 0 || itemHeight <= 0) return true;
        scrollOffset += delta;
        int half = itemHeight / 2;
        int index = currentItem;
        while (scrollOffset > half && index > 0) {
            scrollOffset -= itemHeight;
            index--;
        }
        while (scrollOffset < -half && index < count - 1) {
            scrollOffset += itemHeight;
            index++;
        }
        boolean stopped = false;
        if (index == 0 && scrollOffset > half) {
            scrollOffset = half;
            stopped = true;
        }
        if (index == count - 1 && scrollOffset < -half) {
            scrollOffset = -half;
            stopped = true;
        }
        // Passing several rows in one step still reports each row in turn.
        while (currentItem != index) {
            changeCurrentItem(currentItem + (index > currentItem ? 1 : -1));
        }
        positionChildren();
        return stopped;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The rows are only shown; every touch is the wheel's.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) return false;
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                stopAnimation();
                downY = event.getY();
                lastTouchY = downY;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                if (!dragging && Math.abs(y - downY) > touchSlop) {
                    dragging = true;
                    lastTouchY = y;
                    startScrolling();
                } else if (dragging) {
                    int delta = (int) (y - lastTouchY);
                    if (delta != 0) {
                        lastTouchY += delta;
                        doScroll(delta);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocity = velocityTracker.getYVelocity();
                if (dragging && Math.abs(velocity) > minFlingVelocity) {
                    fling((int) velocity);
                } else {
                    justify();
                }
                releaseTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                justify();
                releaseTracker();
                break;
        }
        return true;
    }

    private void releaseTracker() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void startScrolling() {
        if (scrollingPerformed) return;
        scrollingPerformed = true;
        for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
            listener.onScrollingStarted(this);
        }
    }

    private void finishScrolling() {
        if (scrollingPerformed) {
            scrollingPerformed = false;
            for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingFinished(this);
            }
        }
        invalidate();
    }

    private void fling(int velocity) {
        justifying = false;
        lastScrollY = 0;
        scroller.fling(0, 0, 0, velocity, 0, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2);
        postOnAnimation(animation);
    }

    /**
     * Brings the nearest row to rest in the middle, then tells the scrolling listeners.
     */
    private void justify() {
        if (scrollOffset == 0) {
            finishScrolling();
            return;
        }
        justifying = true;
        lastScrollY = 0;
        scroller.startScroll(0, 0, 0, -scrollOffset, SETTLE_DURATION);
        postOnAnimation(animation);
    }

    private void stopAnimation() {
        removeCallbacks(animation);
        scroller.forceFinished(true);
        justifying = false;
    }
}
