/*
 * Shows three round knobs side by side, for bars, beats and tempo; the upper half of each knob
 * raises its value and the lower half lowers it. onSizeChanged lays out the knobs and rebuilds the
 * arrow bitmaps. onDraw paints each knob with its value and only the arrows that can still apply.
 * pressedIndex and increment name the knob and direction being pressed; repeatRunnable applies
 * them through adjustValue every 150 ms until a release or cancel clears pressedIndex. After each
 * step the create button is enabled only while the resulting loop length is within the limit.
 */
package com.lanrato.loopr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class CreateView extends View {

	private float viewWidth;
	private float viewHeight;
	private LauncherActivity activity;
	private RectF[] areas;
	private Paint paint = new Paint();
	private Bitmap upArrow, downArrow;
	RectF[] knobRects;
	int pressedIndex = -1;
	boolean increment = false; // true increments the pressed value, false decrements it
	private GestureDetector gestureDetector;
	float circleSize;
	private Button createButton;

	public CreateView(Context context) {
		super(context);
		initView(context);
	}

	public CreateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public CreateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * Old arrows are recycled before new ones are made at a third of circleSize; circleSize 240
	 * gives 80×40 bitmaps. The same downward triangle goes into downArrow and, rotated 180 degrees
	 * about the bitmap centre (arrowSize/2, arrowSize/4), into upArrow. This changes the shared
	 * paint colour, and each draw method sets it again before use.
	 */
	private void rebuildArrows() {
		if (upArrow != null)
			upArrow.recycle();
		if (downArrow != null)
			downArrow.recycle();
		float arrowSize = circleSize / 3;
		upArrow = Bitmap.createBitmap((int) arrowSize, (int) arrowSize / 2, Bitmap.Config.ARGB_8888);
		downArrow = Bitmap.createBitmap((int) arrowSize, (int) arrowSize / 2, Bitmap.Config.ARGB_8888);
		Path path = new Path();
		path.moveTo(0, 0);
		path.lineTo(arrowSize, 0);
		path.lineTo(arrowSize / 2, arrowSize / 2);
		path.lineTo(0, 0);
		paint.setColor(0x33000000);
		new Canvas(downArrow).drawPath(path, paint);
		Canvas c = new Canvas(upArrow);
		c.rotate(180, (arrowSize / 2), (arrowSize / 4));
		c.drawPath(path, paint);
	}

	// [1, 2, 4, 8, 12, 16, 32] bars

	private int beats = 4, maxBeats = 9, minBeats = 2, bpm = 120, maxBpm = 180, minBpm = 40;
	/**
	 * barsI indexes barOptions. Its limits 0 to 6 cover the seven entries, and the start index 2
	 * selects 4 bars.
	 */
	private int[] barOptions = { 1, 2, 4, 8, 12, 16, 32 };
	private int barsI = 2, maxBarsI = 6, minBarsI = 0;
	
	/**
	 * Indexes 0, 1 and 2 are bars, beats and bpm, in the same order as knobRects. Each call moves
	 * one step and stops at the limit; any other index changes nothing but still refreshes the
	 * button, so setCreateBtn must have been called.
	 */
	void adjustValue(int index) {
		switch (index) {
		case 0:
			if (increment) {
				if (barsI < maxBarsI)
					barsI++;
			}
			else {
				if (barsI > minBarsI)
					barsI--;
			}
			break;
		case 1:
			if (increment) {
				if (beats < maxBeats)
					beats++;
			}
			else {
				if (beats > minBeats)
					beats--;
			}
			break;
		case 2:
			if (increment) {
				if (bpm < maxBpm)
					bpm++;
			}
			else {
				if (bpm > minBpm)
					bpm--;
			}
			break;
		}
		
		createButton.setEnabled(isTempoAllowed());
	}

	private void initView(Context context) {
		// Any context other than a LauncherActivity fails this cast.
		activity = (LauncherActivity) context;
		knobRects = new RectF[3];
		areas = new RectF[3];
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true);
		gestureDetector = new GestureDetector(context, new TouchGestureListener(this));
	}

	private void drawBarsKnob(Canvas canvas, RectF rect) {
		paint.setColor(0xff35B2E2);
		canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2, paint);
		paint.setColor(Color.WHITE);
		int cx = (int) rect.centerX();
		// cy centres text on the knob. The value is drawn two thirds of a text size above it and
		// the label the same distance below.
		int cy = (int) (rect.centerY() - ((paint.descent() + paint.ascent()) / 2));
		int cy2 = (int) (cy - paint.getTextSize() / 1.5f);
		canvas.drawText(barOptions[barsI] + "", cx, cy2, paint);
		cy2 = (int) (cy + paint.getTextSize() / 1.5f);
		canvas.drawText("Bars", cx, cy2, paint);
		// An arrow shows only while the value can still move that way. The up arrow ends at a
		// quarter of the height, and the down arrow starts at three quarters.
		if (barsI < barOptions.length - 1)
			canvas.drawBitmap(upArrow, rect.centerX() - upArrow.getWidth() / 2, rect.top + rect.height() * 0.25f
					- upArrow.getHeight(), paint);
		if (barsI > 0)
			canvas.drawBitmap(downArrow, rect.centerX() - upArrow.getWidth() / 2, rect.top + rect.height() * 0.75f, paint);
		if (pressedIndex == 0) {
			paint.setColor(0x11FFFFFF);
			// Angles run clockwise from 3 o'clock with y pointing down. So -180 with a sweep of
			// 180 shades the upper half (increment), and 0 with 180 shades the lower
			// half.
			if (increment)
				canvas.drawArc(rect, -180, 180, true, paint);
			else
				canvas.drawArc(rect, 0, 180, true, paint);
		}
	}

	private void drawBeatsKnob(Canvas canvas, RectF rect) {
		paint.setColor(0xff35B2E2);
		canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2, paint);
		paint.setColor(Color.WHITE);
		int cx = (int) rect.centerX();
		int cy = (int) (rect.centerY() - ((paint.descent() + paint.ascent()) / 2));
		int cy2 = (int) (cy - paint.getTextSize() / 1.5f);
		canvas.drawText(beats + "", cx, cy2, paint);
		cy2 = (int) (cy + paint.getTextSize() / 1.5f);
		canvas.drawText("Beats", cx, cy2, paint);
		if (beats < maxBeats)
			canvas.drawBitmap(upArrow, rect.centerX() - upArrow.getWidth() / 2, rect.top + rect.height() * 0.25f
					- upArrow.getHeight(), paint);
		if (beats > minBeats)
			canvas.drawBitmap(downArrow, rect.centerX() - upArrow.getWidth() / 2, rect.top + rect.height() * 0.75f, paint);
		if (pressedIndex == 1) {
			paint.setColor(0x11FFFFFF);
			if (increment)
				canvas.drawArc(rect, -180, 180, true, paint);
			else
				canvas.drawArc(rect, 0, 180, true, paint);
		}
	}
	
	/**
	 * Loop length in ms is 60000/bpm per beat × beats × bars, allowed up to 192000. At 120 bpm, 4
	 * beats and 4 bars that is 500 × 4 × 4 = 8000, which is allowed; at 40 bpm, 9 beats and 32
	 * bars it is 1500 × 9 × 32 = 432000, which is not.
	 */
	private boolean isTempoAllowed() {
		return (60000f / bpm) * beats * barOptions[barsI] <= 32*6000;
	}
	
	private void drawBpmKnob(Canvas canvas, RectF rect) {
		paint.setColor(0xff35B2E2);
		canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2, paint);
		paint.setColor(Color.WHITE);
		int cx = (int) rect.centerX();
		int cy = (int) (rect.centerY() - ((paint.descent() + paint.ascent()) / 2));
		int cy2 = (int) (cy - paint.getTextSize() / 1.5f);
		canvas.drawText(bpm + "", cx, cy2, paint);
		cy2 = (int) (cy + paint.getTextSize() / 1.5f);
		canvas.drawText("Bpm", cx, cy2, paint);
		if (bpm < maxBpm)
			canvas.drawBitmap(upArrow, rect.centerX() - upArrow.getWidth() / 2, rect.top + rect.height() * 0.25f
					- upArrow.getHeight(), paint);
		if (bpm > minBpm)
			canvas.drawBitmap(downArrow, rect.centerX() - upArrow.getWidth() / 2, rect.top + rect.height() * 0.75f, paint);
		if (pressedIndex == 2) {
			paint.setColor(0x11FFFFFF);
			if (increment)
				canvas.drawArc(rect, -180, 180, true, paint);
			else
				canvas.drawArc(rect, 0, 180, true, paint);
		}
	}

	public int getBars() {
		return barOptions[barsI];
	}

	public int getBeats() {
		return beats;
	}

	public int getBpm() {
		return bpm;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (knobRects != null) {
			drawBarsKnob(canvas, knobRects[0]);
			drawBeatsKnob(canvas, knobRects[1]);
			drawBpmKnob(canvas, knobRects[2]);
		}
	}

	@Override
	public void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
		viewWidth = newWidth;
		viewHeight = newHeight;
		// The width is cut into three equal columns, and the knob diameter is 80% of a column's
		// shorter side. A 900×200 view gives 300×200 columns, circleSize 160 and text size 24.
		for (int i = 0; i < 3; i++)
			areas[i] = new RectF(i * (viewWidth / 3), 0, i * (viewWidth / 3) + viewWidth / 3, viewHeight);
		if (areas[0].width() > areas[0].height())
			circleSize = areas[0].height() * 0.8f;
		else
			circleSize = areas[0].width() * 0.8f;
		paint.setTextSize(circleSize * 0.15f);
		for (int i = 0; i < 3; i++)
			knobRects[i] = new RectF(areas[i].centerX() - circleSize / 2, areas[i].centerY() - circleSize / 2, areas[i]
					.centerX() + circleSize / 2, areas[i].centerY() + circleSize / 2);
		// Arrow sizes depend on circleSize, so they are rebuilt after it changes.
		rebuildArrows();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event reaches the gesture detector first. Release or cancel then clears the press,
		// which removes the highlight and stops repeatRunnable at its next run.
		gestureDetector.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			pressedIndex = -1;
			invalidate();
		}
		return true;
	}

	Runnable repeatRunnable = new Runnable() {

		@Override
		public void run() {
			// Reposts itself every 150 ms until a release or cancel sets pressedIndex back to -1.
			if (pressedIndex == -1)
				return;
			adjustValue(pressedIndex);
			invalidate();
			postDelayed(repeatRunnable, 150);
		}
	};

	public void setCreateBtn(Button btn) {
		createButton = btn;
	}

}
