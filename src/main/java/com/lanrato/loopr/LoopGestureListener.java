/*
 * Turns touch gestures on a LoopView into loop actions. A long press opens the loop menu unless
 * the state is 1 or 2, and a double tap only shows a hint toast. A single tap is split by x
 * position into a mute zone, a centre zone that does nothing and a state zone. Each state change
 * is written both to the view's state field and to slot 0 of stateBuffer, then refreshColor and
 * invalidate redraw the view.
 */
package com.lanrato.loopr;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

class LoopGestureListener extends GestureDetector.SimpleOnGestureListener {
    final LoopView loopView;

    LoopGestureListener(LoopView view) {
        loopView = view;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        loopView.invalidate();
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        if (loopView.state != 2 &&
                loopView.state != 1) {
            loopView.activity.showLoopMenu(loopView);
        }
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        Toast toast = Toast.makeText(loopView.activity, "Use long press to open menu", Toast.LENGTH_LONG);
        toast.show();
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // Left icon toggles, right icon changes the loop state; the centre does nothing
        if (event.getX() < loopView.outerRect.centerX() - (loopView.diameter / 2f - loopView.innerRadius)) {
            loopView.toggleMute();
        } else if (!(event.getX() < loopView.outerRect.centerX() + (loopView.diameter / 2f - loopView.innerRadius))) {
            // Track one skips the state machine and only starts playback through the activity.
            if (loopView.isTrackOne) {
                loopView.activity.play();
                loopView.invalidate();
            } else {
                switch (loopView.state) {
                    case 0:
                        if (loopView.activity.selectedLoop == null) {
                            loopView.state = 1;
                            loopView.stateBuffer.putInt(0, loopView.state);
                            loopView.refreshColor();
                            loopView.invalidate();
                        }
                        break;
                    case 1:
                        loopView.state = 0;
                        // Leaving state 1 goes to state 3 when the loop has snapshot entries,
                        // otherwise back to 0.
                        if (loopView.entries.size() != 0) {
                            loopView.state = 3;
                        }
                        loopView.stateBuffer.putInt(0, loopView.state);
                        loopView.refreshColor();
                        loopView.invalidate();
                        break;
                    case 2:
                        loopView.changeState();
                        break;
                    case 3:
                        if (loopView.activity.selectedLoop == null) {
                            loopView.state = 1;
                            loopView.stateBuffer.putInt(0, loopView.state);
                            loopView.refreshColor();
                            loopView.invalidate();
                        }
                        break;
                }
            }
        }
        return true;
    }
}
