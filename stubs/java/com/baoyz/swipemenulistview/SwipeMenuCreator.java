/*
 * Stand-in for com.baoyz.swipemenulistview.SwipeMenuCreator, which no registry here serves:
 * SwipeMenuListView calls create once for every row it builds, to fill that row's menu.
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
