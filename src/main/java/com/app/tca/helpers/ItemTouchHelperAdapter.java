package com.app.tca.helpers;

/**
 * Implemented by an adapter whose rows can be dragged to a new place (and dismissed), as reported
 * by SimpleItemTouchHelperCallback.
 */
public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
