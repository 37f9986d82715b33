package com.example.mywheelview.widget.views;

/**
 * Text-based wheel adapter; getItem may return null, per its own comment.
 */
public interface WheelAdapter {

    /**
     * 获取项的数量
     * @return the count of wheel items
     */
    int getItemsCount();

    /**
     * 获取最长的项文本的长度
     * @return the max length of item text
     */
    int getMaximumLength();

    /**
     * Gets a wheel item by index.
     *
     * @param index 项目的索引
     * @return the wheel item text or null
     */
    String getItem(int index);

}
