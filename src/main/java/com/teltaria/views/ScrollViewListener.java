/*
 * Callback reporting the new and previous scroll offsets of an AttachableScrollView.
 */
package com.teltaria.views;

public interface ScrollViewListener {
    void onScrollChanged(AttachableScrollView scrollView, int x, int y, int oldx, int oldy);
}
