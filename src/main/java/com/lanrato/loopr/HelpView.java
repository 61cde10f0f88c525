/*
 * Dims the whole view with a translucent overlay and draws six help lines with captions, placed
 * from a coordinate array set through setCoordinates. drawLines reads the array as x0,y0,x1,y1
 * groups, and the captions index up to entry 23, so it needs at least 24 values. Each caption
 * starts 8 px right of one segment's end point. The first touch removes the view from its parent,
 * which must be a RelativeLayout.
 */
package com.lanrato.loopr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HelpView extends View {

	private Paint paint = new Paint();
	private boolean dismissed = false;
	private float[] coordinates;

	public HelpView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HelpView(Context context) {
		super(context);
		paint.setStrokeWidth(3f);
		TextView view = new TextView(context);
		// Text size comes from a default TextView, so captions match ordinary text.
		paint.setTextSize(view.getTextSize());
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (coordinates != null) {
			paint.setColor(0xbb000000);
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
			paint.setColor(0xff35B2E2);
			// If the fifth caption would run past the right edge, its segment end x moves to 8 px
			// right of the fourth segment's end. The array is stored without copying, so the
			// caller's array changes too.
			if (coordinates[18] + 8f + paint.measureText("Long press to open menu") > this.getWidth())
				coordinates[18] = coordinates[14] + 8f;
			canvas.drawLines(coordinates, paint);
			canvas.drawText("Mute metronome on/off", coordinates[2] + 8, coordinates[3], paint);
			canvas.drawText("Long press to open menu", coordinates[6] + 8, coordinates[7], paint);
			canvas.drawText("play/stop", coordinates[10] + 8, coordinates[11], paint);
			canvas.drawText("Mute track on/off", coordinates[14] + 8, coordinates[15], paint);
			canvas.drawText("Long press to open menu", coordinates[18] + 8, coordinates[19], paint);
			canvas.drawText("record on/off", coordinates[22] + 8, coordinates[23], paint);
		}
	}

	public void setCoordinates(float[] coords) {
		coordinates = coords;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!dismissed) {
			RelativeLayout parent = (RelativeLayout) getParent();
			parent.removeView(this);
		}
		dismissed = true;
		return true;
	}
}
