/*
 * Draws one zoom level of a precomputed waveform in a scrollable window, with an optional loop
 * selection between two thumbs and a playback pointer. levels holds one WaveformBuilder per zoom
 * level. toSamples, toPixels and toIndex convert between sample positions, pixels and peaks
 * indices at the current zoomLevel. refreshWindow recomputes the visible range after any change to
 * waveStart, zoom or size, and does nothing until setWaveData supplies levels. During a fling,
 * onDraw advances the Scroller and keeps scheduling redraws until it stops.
 */
package com.lanrato.loopr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

public class ImportWaveView extends View {

	private float viewWidth;
	private float viewHeight;
	private float usableWidth;
	private float usableHeight;
	float centerX;
	private float amplitudeScale;
	private float baseline;
	private float zoomScale; // distance in pixels between two points in the
								// waveform
	private float topOffset;
	private Paint linePaint, maskPaint;
	private Bitmap waveBitmap, selectionBitmap;
	private Canvas waveCanvas, selectionCanvas;
	private long position;
	private RectF selectionRect;
	private int startIndex, endIndex, visibleCount;
	private int defaultWidth = 120, maxWidth = 200;
	Scroller scroller;
	int dragTarget = -1; // -1 when no thumb is dragged
	private final Bitmap thumbNormal = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_normal);
	private final Bitmap thumbPressed = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_pressed);
	private final Bitmap pointerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pointer);
	boolean startPressed = false;
	boolean endPressed = false;
	RectF loopStartRect, loopEndRect;
	boolean playing = false;
	boolean looping = false;
	// wavestart and -end are for the current window, loopstart and -end for the
	// looping
	private long loopSpan;
	long loopStart, loopEnd, waveStart = 0, defaultLength, totalLength;
	private long waveEnd = 0, maxLoopLength;
	private GestureDetector gestureDetector;
	WaveformBuilder[] levels;
	/**
	 * zoomIn lowers zoomLevel and zoomOut raises it, clamped to 0 and levels.length - 1.
	 */
	int zoomLevel = 10;
	WaveScrollListener listener;
	boolean flinging = false;

	public ImportWaveView(Context context) {
		super(context);
		initView(context);
	}

	public ImportWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ImportWaveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public ImportWaveView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initView(context);
	}

	/**
	 * Samples divided by samplesPerPoint give points, and points times zoomScale give pixels. 4096
	 * samples at 256 samplesPerPoint and zoomScale 0.5 give 16 points, or 8 px.
	 */
	private float toPixels(long samples) {
		return samples / levels[zoomLevel].samplesPerPoint * zoomScale;
	}

	/**
	 * Doubled because the peaks array uses two entries per point. onDraw spaces entries zoomScale
	 * / 2 apart.
	 */
	private int toIndex(float pixels) {
		// refreshWindow passes sample positions here. waveStart 2560 at 256 samplesPerPoint gives
		// point 10, which is index 20.
		return ((int) (pixels / levels[zoomLevel].samplesPerPoint)) * 2;
	}

	/*
	 * Update stuff that changed due to change in view window or zoom
	 */
	final void refreshWindow() {
		if (levels != null) {
			// waveEnd lies one usableWidth of samples past waveStart. If that passes the data end,
			// the window slides back to end at totalLength, or sticks at 0 when the data is
			// shorter than the view.
			waveEnd = waveStart + toSamples(usableWidth);
			if (waveEnd > totalLength) {
				waveStart = totalLength - toSamples(usableWidth);
				if (waveStart < 0)
					waveStart = 0;
				waveEnd = waveStart + toSamples(usableWidth);
			}
			startIndex = toIndex((float) waveStart);
			endIndex = toIndex((float) waveEnd);
			// endIndex is clamped to the last peaks entry. visibleCount counts entries, two per
			// point.
			if (endIndex >= levels[zoomLevel].peaks.length)
				endIndex = levels[zoomLevel].peaks.length - 1;
			visibleCount = endIndex - startIndex;
			// While flinging, the redraw waits 20 ms so onDraw steps the Scroller at a steady
			// pace.
			if (flinging)
				postInvalidateDelayed(20);
			else
				postInvalidate();
		}
	}

	private void initView(Context context) {
		ViewConfiguration vc = ViewConfiguration.get(context);
		Log.e(vc.getScaledMinimumFlingVelocity() + "", vc.getScaledMinimumFlingVelocity() + "");
		Log.e(vc.getScaledMaximumFlingVelocity() + "", vc.getScaledMaximumFlingVelocity() + "");
		gestureDetector = new GestureDetector(context, new WaveGestureListener(this));
		linePaint = new Paint();
		linePaint.setColor(0xff35B2E2);
		maskPaint = new Paint();

		// Where PorterDuff.Mode has no ADD constant, the lookup throws NoSuchFieldError and DARKEN
		// blends the selection instead.
		try {
			maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
		}
		catch (java.lang.NoSuchFieldError e) {
			maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
		}

		loopStartRect = new RectF();
		loopEndRect = new RectF();
		selectionRect = new RectF();
		zoomScale = 0.5f;
		scroller = new Scroller(context);
	}

	/**
	 * This is the inverse of toPixels: 400 px at zoomScale 0.5 is 800 points, or 204800 samples at
	 * 256 samplesPerPoint. The int cast truncates.
	 */
	final long toSamples(float pixels) {
		return (int) ((pixels / zoomScale) * levels[zoomLevel].samplesPerPoint);
	}

	/**
	 * The loop starts as the first two seconds (2 × sampleRate samples), cut to length. Loops
	 * longer than maxLoopLength (three minutes) are drawn red. Both are computed in int, so a
	 * sampleRate above 11930464 wraps.
	 */
	public void setWaveData(WaveformBuilder[] levels, int sampleRate, long length, boolean save) {
		maxLoopLength = sampleRate * 60 * 3;
		defaultLength = sampleRate * 2;
		totalLength = length;
		this.levels = levels;

		loopStart = 0;
		loopEnd = sampleRate * 2;
		if (loopEnd > length)
			loopEnd = length;
		loopSpan = loopEnd - loopStart;
		// The window is refit to the new data length right away.
		refreshWindow();

	}

	@Override
	public void onDraw(Canvas canvas) {
		linePaint.setColor(0xff35B2E2);
		waveBitmap.eraseColor(Color.TRANSPARENT);
		// Each pass joins peaks entries i, i+1 and i+2, spaced zoomScale/2 px apart, so one
		// point's two entries span zoomScale px. Stopping at visibleCount - 1 keeps i+2 at or
		// below endIndex.
		for (int i = 0; i < visibleCount - 1; i = i + 2) {
			waveCanvas.drawLine(i * (zoomScale / 2), baseline - levels[zoomLevel].peaks[startIndex + i] * amplitudeScale, (i + 1)
					* (zoomScale / 2), baseline - levels[zoomLevel].peaks[(i + 1) + startIndex] * amplitudeScale, linePaint);
			waveCanvas.drawLine((i + 1) * (zoomScale / 2), baseline - levels[zoomLevel].peaks[(i + 1) + startIndex] * amplitudeScale,
					(i + 2) * (zoomScale / 2), baseline - levels[zoomLevel].peaks[(i + 2) + startIndex] * amplitudeScale, linePaint);
		}
		// The wave sits half a thumb in from the left and one pointer height down, so thumbs and
		// pointer can overhang it.
		canvas.drawBitmap(waveBitmap, centerX, topOffset, null);

		if (looping) {
			// loop start
			// loop end

			if (loopEnd - loopStart <= maxLoopLength)
				linePaint.setColor(0xffFF5722);
			else
				linePaint.setColor(0xffCC0000);
			// The selection goes into its own bitmap and is blended over the wave with maskPaint,
			// so the wave stays visible beneath it. It is orange within maxLoopLength and red
			// beyond it.
			selectionRect.set(toPixels((loopStart - waveStart)), 0f, toPixels((loopEnd - waveStart)), usableHeight);
			selectionBitmap.eraseColor(Color.TRANSPARENT);
			selectionCanvas.drawRect(selectionRect, linePaint);
			canvas.drawBitmap(selectionBitmap, centerX, topOffset, maskPaint);

			// Thumbs are centred on the loop edges in view coordinates and keep the top set in
			// onSizeChanged.
			loopStartRect.offsetTo((centerX + toPixels((loopStart - waveStart))) - loopStartRect.width() / 2, loopStartRect.top);
			loopEndRect.offsetTo((centerX + toPixels((loopEnd - waveStart))) - loopEndRect.width() / 2, loopEndRect.top);
			if (startPressed)
				canvas.drawBitmap(thumbPressed, loopStartRect.left, loopStartRect.top, linePaint);
			else
				canvas.drawBitmap(thumbNormal, loopStartRect.left, loopStartRect.top, linePaint);
			if (endPressed)
				canvas.drawBitmap(thumbPressed, loopEndRect.left, loopEndRect.top, linePaint);
			else
				canvas.drawBitmap(thumbNormal, loopEndRect.left, loopEndRect.top, linePaint);

		}

		// The pointer shows only while position lies inside the window: a line from the wave top
		// down, with the pointer bitmap centred above it.
		if (levels != null && position >= waveStart && position <= waveEnd) {
			linePaint.setColor(0xff000000);
			float lineX = centerX + toPixels(position - waveStart);
			canvas.drawLine(lineX + .5f, topOffset, lineX + .5f, viewHeight, linePaint);
			canvas.drawBitmap(pointerBitmap, lineX - pointerBitmap.getWidth() / 2, 0, linePaint);
		}

		// While the Scroller runs, its x is taken as waveStart in samples, and refreshWindow
		// schedules the next frame. When it ends, flinging clears and one last plain redraw is
		// posted.
		if (flinging) {
			if (scroller.computeScrollOffset())
				waveStart = scroller.getCurrX();
			else
				flinging = false;
			refreshWindow();
		}
	}

	@Override
	protected void onSizeChanged(int newWidth, int newHeight, int oldw, int oldh) {
		viewWidth = newWidth;
		viewHeight = newHeight;
		// Half a thumb is left free at each side, and the pointer height at the top. A 1000×300
		// view with a 40 px thumb and a 30 px pointer gives a 960×270 wave area at (20, 30).
		centerX = thumbNormal.getWidth() / 2;
		topOffset = pointerBitmap.getHeight();
		usableWidth = viewWidth - thumbNormal.getWidth();
		usableHeight = viewHeight - topOffset;
		if (waveBitmap != null)
			waveBitmap.recycle();
		waveBitmap = Bitmap.createBitmap((int) usableWidth, (int) usableHeight, Bitmap.Config.ARGB_8888);
		waveCanvas = new Canvas(waveBitmap);
		if (selectionBitmap != null)
			selectionBitmap.recycle();
		selectionBitmap = Bitmap.createBitmap((int) usableWidth, (int) usableHeight, Bitmap.Config.ARGB_8888);
		selectionCanvas = new Canvas(selectionBitmap);

		baseline = usableHeight / 2;
		// 2 × Short.MAX_VALUE maps onto usableHeight, so a full-scale peak reaches the edge from
		// the middle baseline.
		amplitudeScale = usableHeight / (Short.MAX_VALUE * 2f);
		loopStartRect.set(0, 0, thumbNormal.getWidth(), thumbNormal.getHeight());
		loopEndRect.set(0, 0, thumbNormal.getWidth(), thumbNormal.getHeight());
		refreshWindow();

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = gestureDetector.onTouchEvent(event);
		// Release clears both pressed flags and the drag target; the return value is whatever the
		// detector reports.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			startPressed = false;
			endPressed = false;
			dragTarget = -1;

			postInvalidate();
		}
		return handled;
	}

	public void setLoopEnd(long loopEnd) {
		this.loopEnd = loopEnd;
		invalidate();
	}

	public void setLoopStart(long loopStart) {
		this.loopStart = loopStart;
		invalidate();
	}

	public void setLooping(boolean looping) {
		this.looping = looping;
		postInvalidate();
	}

	public void setOnChangeListener(WaveScrollListener scrollListener) {
		listener = scrollListener;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public void setPosition(long samples) {
		// -1 moves the pointer to the data end without scrolling.
		if (samples == -1) {
			position = totalLength;
			postInvalidate();
		}
		else {
			position = samples;
			// When not looping, the window follows playback. Once position passes waveEnd with
			// data left, or drops before waveStart, the window jumps to start at position;
			// refreshWindow pulls it back if that runs past the end.
			if (!looping) {
				if (position > waveEnd && waveEnd < totalLength) {
					waveStart = position;
					refreshWindow();
				}
				else if (position < waveStart) {
					waveStart = position;
					refreshWindow();
				}
			}
		}

	}

	public void setWaveStart(long start) {
		waveStart = start;
		refreshWindow();
	}

	public void zoomIn() {
		// center keeps the old waveEnd. If the new level still shows at least 4 × usableWidth
		// peaks entries, waveStart shifts by half the change in waveEnd and the window is
		// recomputed.
		long center = waveEnd;
		zoomLevel--;
		if (zoomLevel < 0)
			zoomLevel = 0;
		refreshWindow();
		if (visibleCount >= usableWidth * 4) {
			waveStart += ((center - waveEnd) / 2);
			refreshWindow();
		}
	}

	public void zoomOut() {
		long center = waveEnd;
		zoomLevel++;
		if (zoomLevel > levels.length - 1)
			zoomLevel = levels.length - 1;
		refreshWindow();
		if (visibleCount >= usableWidth * 4) {
			waveStart += ((center - waveEnd) / 2);
			// A shift here can go below zero, so waveStart is clamped to 0 before the window is
			// recomputed.
			if (waveStart < 0)
				waveStart = 0;
			refreshWindow();
		}
	}
}
