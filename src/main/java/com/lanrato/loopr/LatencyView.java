/*
 * Draws a waveform summary inside a rounded blue box. setSamples passes in a buffer of floats and
 * an offset in samples, and onDraw joins consecutive floats with lines. When the offset is
 * nonzero, the trace is drawn once in grey and again in white moved left by the offset, so the
 * white copy lines up with an unshifted view.
 */
package com.lanrato.loopr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.nio.ByteBuffer;

public class LatencyView extends View {

    private float viewWidth;
    private float viewHeight;
    private float xScale;
    private float centerY;
    private float margin;
    private int scrollOffset;
    private ByteBuffer samples;
    private RectF bounds;

    private Paint paint = new Paint();

    /**
     * scrollOffset arrives in samples and is stored in summary floats, one per 64 samples. The
     * floats are spread over 90% of the width, so 750 floats on a 1000-pixel view get 1.2 pixels
     * each. Call this after the view has been sized, otherwise xScale is zero.
     */
    public void setSamples(ByteBuffer samples, int scrollOffset) {
        this.scrollOffset = scrollOffset / 64;
        this.samples = samples;
        xScale = 0.9F * viewWidth / (this.samples.capacity() / 4);
        invalidate();
    }

    public LatencyView(Context context) {
        super(context);

        initPaint(context);
    }

    public LatencyView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaint(context);
    }

    public LatencyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint(context);
    }

    private void initPaint(Context context) {
        paint.setColor(0xff33b5e5);
    }

    @Override
    public void onDraw(Canvas canvas) {

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(0xff33b5e5);
        canvas.drawRoundRect(bounds, 15, 15, paint);
        paint.setColor(0xff000000);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(bounds, 15, 15, paint);

        if(samples != null) {

            if(scrollOffset != 0) {
                paint.setColor(0xff333333);
            }else {
                paint.setColor(0xffffffff);
            }

            // A float of 1 plots at 90% of the half-height below the centre, and −1 the same
            // distance above; the final three floats are left out.
            for(int i = 0; i < samples.capacity() / 4 - 4; i++){
                canvas.drawLine(xScale * i, centerY + samples.getFloat(i * 4) * centerY * 0.9f,
                                      xScale * (i + 1), centerY + samples.getFloat((i + 1) * 4) * centerY * 0.9f, paint);
            }

            // redraw shifted back by the measured offset
            if(scrollOffset != 0) {
                paint.setColor(0xffffffff);
                for (int i = 0; i < samples.capacity() / 4 - 4; i++) {
                    canvas.drawLine(xScale * i - (xScale  * scrollOffset), centerY + samples.getFloat(i * 4) * centerY * 0.9f,
                            xScale * (i + 1) - (xScale  * scrollOffset), centerY + samples.getFloat((i + 1) * 4) * centerY * 0.9f, paint);
                }
            }

        }



    }

    /**
     * bounds cover the whole view less one pixel, so the outline stays inside it.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh){
        viewWidth = w;
        viewHeight = h;
        margin = viewWidth / 10f;
        centerY = viewHeight / 2f;
        bounds = new RectF(0,0, viewWidth - 1, viewHeight - 1);
    }
}
