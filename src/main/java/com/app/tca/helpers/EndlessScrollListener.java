/*
 * Callback for scroll position changes of an EndlessScrollView, with the new and old offsets.
 */
package com.app.tca.helpers;

public interface EndlessScrollListener {

    public void onScrollChanged(EndlessScrollView who, int x, int y, int oldx, int oldy);
}
