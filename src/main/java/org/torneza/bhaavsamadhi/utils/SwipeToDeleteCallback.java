/*
 * An ItemTouchHelper callback with no drag directions and both horizontal swipe directions, so
 * rows can be swiped but never reordered; subclasses supply onSwiped.
 */
package org.torneza.bhaavsamadhi.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.torneza.bhaavsamadhi.R;

/**
 * Rows swipe left or right to be removed; the caller's onSwiped removes them. A red band shows
 * behind the row while it moves.
 */
public abstract class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private final Paint background = new Paint();

    public SwipeToDeleteCallback(Context context) {
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        background.setColor(ContextCompat.getColor(context, R.color.main_red));
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // With zero drag flags no move is started, and false would refuse one anyway.
        return false;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Fills the row's rectangle at its laid-out position, which translation does not change,
        // before super draws the row shifted by dX, so the red shows on whichever side the row
        // uncovers.
        c.drawRect(viewHolder.itemView.getLeft(), viewHolder.itemView.getTop(), viewHolder.itemView.getRight(),
                viewHolder.itemView.getBottom(), background);
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
