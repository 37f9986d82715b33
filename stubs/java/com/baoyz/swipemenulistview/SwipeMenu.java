/*
 * Stand-in for com.baoyz.swipemenulistview.SwipeMenu, which no registry here serves: the items a
 * SwipeMenuCreator adds to one row's menu, in order (the index passed to the click listener).
 */
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {
    private final List<SwipeMenuItem> menuItems = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        menuItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return menuItems;
    }
}
