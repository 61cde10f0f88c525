/*
 * Turns gestures on CreateView's knobs into value changes. onDown finds the knob under the touch
 * and records its index and direction in the view. A single tap then adjusts that knob once, and a
 * long press posts the view's repeat runnable. All three share state through pressedIndex, where
 * -1 means no knob.
 */
package com.lanrato.loopr;

import android.view.GestureDetector;
import android.view.MotionEvent;

class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {

    final CreateView view;

    TouchGestureListener(CreateView view) {
        this.view = view;
    }

    @Override
    public boolean onDown(MotionEvent ev)
    {
        float touchX = ev.getX();
        float touchY = ev.getY();

        // Knobs are checked in order, so the first rectangle containing the point wins.
        for(int i=0; i<view.knobRects.length; i++) {
            if(view.knobRects[i].contains(touchX, touchY)) {
                view.pressedIndex = i;
                // increment records whether the touch fell above the knob circle's vertical
                // midpoint.
                view.increment = (touchY < view.knobRects[i].top + view.circleSize / 2.0f);
                view.invalidate();

                return true;
            }
        }

        // A touch outside every knob clears the pressed state and redraws.
        view.pressedIndex = -1;
        view.invalidate();
        return false;
    }

    @Override
    public void onLongPress(MotionEvent ev) {
        if(view.pressedIndex != -1) {
            // Posting starts repeated adjustment only when onDown found a knob.
            view.post(view.repeatRunnable);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if(view.pressedIndex != -1)
            view.adjustValue(view.pressedIndex);

        // Always reports the tap as handled, whether or not a knob was pressed.
        return true;
    }
}
