/*
 * Draws a numbered toggle button as a circle behind its text: toggleSelected flips the state,
 * swaps the text colour and calls invalidate, and onDraw then repaints the circle as a fill or an
 * outline to match.
 */
package com.lanrato.loopr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.Button;

/**
 * A toggle button that shows its number in a circle: filled when toggled, outlined when not,
 * grey when disabled.
 */
public class RoundButton extends Button {
    private final int index;
    private boolean toggled = false;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundButton(Context context, int index) {
        super(context);
        this.index = index;
        setText(String.valueOf(index));
        setTextColor(Color.BLACK);
    }

    public void toggleSelected() {
        toggled = !toggled;
        setTextColor(toggled ? Color.WHITE : Color.BLACK);
        invalidate();
    }

    public boolean isToggled() {
        return toggled;
    }

    public int getIndex() {
        return index;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Disabled is checked first, so a disabled button is grey whether or not it is toggled.
        paint.setColor(!isEnabled() ? Color.LTGRAY : toggled ? 0xFF2060C0 : Color.DKGRAY);
        paint.setStyle(toggled ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        // The radius is half the shorter side less 3, so the 3-px stroke, which straddles the
        // circle's edge, stays inside the view.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f - 3, paint);
        // The superclass draws last, so the number is painted over the circle.
        super.onDraw(canvas);
    }
}
