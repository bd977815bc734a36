package com.app.tca.helpers;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Asked to start dragging a row, e.g. from a drag handle.
 */
public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
