/*
 * Keeps its size and half-size current as the view resizes, but draws nothing, so it shows only
 * its background.
 */
package com.lanrato.loopr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LatencyCheckView extends View {

    private float width;
    private float height;
    private float halfWidth;
    private float halfHeight;

    private Paint paint = new Paint();

    public LatencyCheckView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Width, height and their halves are stored in onSizeChanged but never read here.
     */
    @Override
    public void onDraw(Canvas canvas) {

    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;

        halfWidth = width / 2f;
        halfHeight = height / 2f;
    }
}
