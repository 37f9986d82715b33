/*
 * Part of the stand-in for com.baoyz.swipemenulistview, which no registry here serves: one row of
 * a SwipeMenuListView, holding the row view of the user's adapter with the row's menu buttons just
 * past its right edge. The offset (0 closed, the menu width open) slides both to the left.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

class SwipeMenuLayout extends FrameLayout {
    final SwipeMenu menu;
    int position;
    private final LinearLayout menuView;
    private final int menuWidth;
    private View content;
    private int offset;

    SwipeMenuLayout(Context context, SwipeMenu menu, final SwipeMenuListView listView) {
        super(context);
        this.menu = menu;
        menuView = new LinearLayout(context);
        menuView.setOrientation(LinearLayout.HORIZONTAL);
        int width = 0;
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            TextView button = new TextView(context);
            button.setBackground(item.getBackground());
            button.setText(item.getTitle());
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
            button.setTextColor(item.getTitleColor());
            button.setGravity(Gravity.CENTER);
            final int index = i;
            button.setOnClickListener(v -> listView.onMenuItemClick(this, index));
            menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            width += item.getWidth();
        }
        menuWidth = width;
        addView(menuView, new LayoutParams(menuWidth, LayoutParams.MATCH_PARENT, Gravity.END));
        menuView.setTranslationX(menuWidth);
    }

    View getContent() {
        return content;
    }

    /** Puts the adapter's row view in place (closed). */
    void setContent(View view) {
        if (view != content) {
            if (content != null) removeView(content);
            content = view;
            addView(view, 0);
        }
        setOffset(0);
    }

    int getOffset() {
        return offset;
    }

    int getMenuWidth() {
        return menuWidth;
    }

    /** True when x (in the row) falls on the shown part of the menu. */
    boolean inMenu(float x) {
        return offset > 0 && x >= getWidth() - offset;
    }

    void setOffset(int value) {
        offset = Math.max(0, Math.min(menuWidth, value));
        content.animate().cancel();
        menuView.animate().cancel();
        content.setTranslationX(-offset);
        menuView.setTranslationX(menuWidth - offset);
    }

    void smoothTo(int value) {
        offset = value;
        content.animate().translationX(-offset).setDuration(200);
        menuView.animate().translationX(menuWidth - offset).setDuration(200);
    }
}
