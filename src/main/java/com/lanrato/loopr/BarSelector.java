/*
 * Draws a row of round buttons, one per entry of values, and lets a tap pick one. onSizeChanged
 * sizes the text and lays out the cells, and onDraw paints each cell as a disc with a label.
 * onTouchEvent maps a release point to a cell, stores its value and passes it to loopView.setBars.
 * Labels show the plain number when loopView.hasBars is set, and "1/n" otherwise.
 */
package com.lanrato.loopr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BarSelector extends View {

	private float viewWidth;
	private float viewHeight;
	private Paint textPaint = new Paint();
	private RectF[] rects;
	private int[] values;
	private int selectedValue;
	private LoopView loopView;

	public BarSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BarSelector(Context context, int[] values, int selectedValue, LoopView loopView) {
		super(context);
		this.values = values;
		this.selectedValue = selectedValue;
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);
		this.loopView = loopView;

	}

	/**
	 * Cell i starts at i × 1.1 × viewHeight. A height of 100 gives lefts 0, 110 and 220, so each
	 * square is followed by a 10 px gap; viewWidth is not used. onDraw and onTouchEvent need
	 * rects, so they rely on this having run.
	 */
	private void layoutBars() {
		rects = new RectF[values.length];
		for (int i = 0; i < values.length; i++)
			rects[i] = new RectF(i * viewHeight * 1.1f, 0, i * viewHeight * 1.1f + viewHeight, viewHeight);

		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// One baseline serves every label. It is offset by half of ascent plus descent so the text
		// sits centred in the row; it reads rects[0], so values must not be empty.
		int y = (int) (rects[0].centerY() - ((textPaint.descent() + textPaint.ascent()) / 2));
		for (int i = 0; i < rects.length; i++) {
			textPaint.setColor(0xff35B2E2);
			canvas.drawCircle(rects[i].left + viewHeight * 0.5f, viewHeight / 2, viewHeight * 0.4f, textPaint);
			// Unselected cells get a dark disc at 95% radius over the blue one, leaving a thin
			// ring; the selected value stays solid blue.
			if (values[i] != selectedValue) {
				textPaint.setColor(0xff2A2A2A);
				canvas.drawCircle(rects[i].left + viewHeight * 0.5f, viewHeight / 2, viewHeight * 0.4f * 0.95f,
						textPaint);
			}
			textPaint.setColor(Color.WHITE);
			if (loopView.hasBars)
				canvas.drawText(values[i] + "", rects[i].centerX(), y, textPaint);
			else
				canvas.drawText("1/" + values[i], rects[i].centerX(), y, textPaint);
		}
	}

	@Override
	public void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
		viewWidth = newWidth;
		viewHeight = newHeight;
		layoutBars();
		if (loopView.hasBars)
			textPaint.setTextSize(viewHeight * 0.3f);
		else
			textPaint.setTextSize(viewHeight * 0.25f);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			for (int i = 0; i < rects.length; i++)
				if (rects[i].contains(event.getX(), event.getY())) {
					// Only the first cell holding the point counts. A release outside every cell
					// keeps the old selection but still redraws.
					selectedValue = values[i];
					loopView.setBars(selectedValue);
					break;
				}
			invalidate();
		}
		return true;
	}
}
