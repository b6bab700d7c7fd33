/*
 * Tracks one gesture at a time. ACTION_DOWN records the start point and asks the callbacks whether
 * dismissal is allowed. ACTION_MOVE starts a swipe once the finger passes the touch slop and then
 * moves the view along with it. ACTION_UP and ACTION_CANCEL put the view back, and only a release
 * after a real swipe can call onDismiss.
 */
package org.torneza.bhaavsamadhi.utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a view, such as a dialog's decor view, follow a sideways swipe and be dismissed when the
 * swipe passes a third of its width. A shorter swipe puts the view back.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);
    }

    private final View view;
    private final Object token;
    private final DismissCallbacks callbacks;
    private final int touchSlop;
    private float downX;
    private boolean swiping;

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        this.view = view;
        this.token = token;
        this.callbacks = callbacks;
        this.touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Computed before the switch from the last down position; on ACTION_DOWN the value is
        // stale and unused.
        float deltaX = event.getRawX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                swiping = false;
                return callbacks.canDismiss(token);
            case MotionEvent.ACTION_MOVE:
                if (!swiping && Math.abs(deltaX) > touchSlop) {
                    swiping = true;
                }
                if (swiping) {
                    view.setTranslationX(deltaX);
                }
                return swiping;
            case MotionEvent.ACTION_UP:
                boolean wasSwiping = swiping;
                swiping = false;
                view.setTranslationX(0);
                // Example: on a view 900 pixels wide a release 301 pixels from the start dismisses
                // it, and 300 does not.
                if (wasSwiping && Math.abs(deltaX) > view.getWidth() / 3f) {
                    callbacks.onDismiss(view, token);
                }
                return wasSwiping;
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                view.setTranslationX(0);
                return false;
            default:
                return false;
        }
    }
}
