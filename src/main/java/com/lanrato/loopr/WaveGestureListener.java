/*
 * Turns touch gestures on the import waveform view into changes to that view's state. Dragging a
 * loop handle moves loopStart or loopEnd, dragging elsewhere or flinging scrolls the window, and a
 * tap asks for a seek. onDown picks the drag target that later onScroll calls use. Handle moves
 * and seeks are reported to the view's WaveScrollListener.
 */
package com.lanrato.loopr;

import android.view.GestureDetector;
import android.view.MotionEvent;

class WaveGestureListener extends GestureDetector.SimpleOnGestureListener
{
	final ImportWaveView waveView;

	WaveGestureListener (ImportWaveView waveView)
	{
		this.waveView = waveView;
	}

	@Override
	public boolean onDown (MotionEvent event)
	{
		float x = event.getX();
		float y = event.getY();
		// Any new touch stops a running fling, so the finger takes over scrolling at once.
		waveView.scroller.forceFinished(true);
		waveView.flinging = false;
		// Handles can only be grabbed while looping; dragTarget 0 is the start handle, 1 the end
		// handle and 2 the waveform itself.
		if (waveView.loopStartRect.contains(x, y) && waveView.looping)
		{
			waveView.dragTarget = 0;
			waveView.startPressed = true;
		}
		else if (waveView.loopEndRect.contains(x, y) && waveView.looping)
		{
			waveView.dragTarget = 1;
			waveView.endPressed = true;
		}
		else
		{
			waveView.dragTarget = 2;
		}
		return true;
	}

	@Override
	public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// Flings only scroll the waveform, and only while stopped. Velocity is negated and scaled
		// by the zoom level's samplesPerPoint × 2, then clamped to 0..totalLength.
		if (!waveView.playing && waveView.dragTarget >= 2)
		{
			waveView.flinging = true;
			waveView.scroller.forceFinished(true);
			waveView.scroller.fling((int) waveView.waveStart, 0,
					(int) (-waveView.levels[waveView.zoomLevel].samplesPerPoint * velocityX) * 2, (int) velocityY,
					0, (int) waveView.totalLength,
					0, 0);
		}
		return true;
	}

	@Override
	public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		boolean handled = true;
		if (waveView.flinging)
		{
			// While the flinging flag is set, scrolls change nothing and report false.
			handled = false;
		}
		else
		{
			// distanceX is the distance since the last event, positive when the finger moves left.
			int sample = (int) waveView.toSamples(distanceX);
			if (waveView.dragTarget == 0)
			{
				waveView.loopStart -= sample;
				if (waveView.loopStart < 0) waveView.loopStart = 0;
				// Keeps the loop at least defaultLength long: with loopEnd 10000 and defaultLength
				// 2000, a start dragged to 9000 lands on 8000.
				if (waveView.loopEnd - waveView.loopStart < waveView.defaultLength)
				{
					waveView.loopStart = waveView.loopEnd - waveView.defaultLength;
				}
				waveView.listener.onStartChanged(waveView.loopStart);
				waveView.invalidate();
			}
			else if (waveView.dragTarget == 1)
			{
				waveView.loopEnd -= sample;
				if (waveView.loopEnd > waveView.totalLength) waveView.loopEnd = waveView.totalLength;
				if (waveView.loopEnd - waveView.loopStart < waveView.defaultLength)
				{
					waveView.loopEnd = waveView.loopStart + waveView.defaultLength;
				}
				waveView.listener.onEndChanged(waveView.loopEnd);
				waveView.invalidate();
			}
			else
			{
				// Added rather than subtracted, so moving the finger left advances the window
				// toward later samples.
				waveView.waveStart += sample;
				if (waveView.waveStart < 0) waveView.waveStart = 0;
				waveView.refreshWindow();
			}
		}
		return handled;
	}

	@Override
	public boolean onSingleTapUp (MotionEvent e)
	{
		boolean handled = true;
		float x = e.getX();
		// Taps are measured from centerX; a tap that maps past totalLength is ignored, and a tap
		// left of centre seeks to waveStart.
		if (waveView.waveStart + (int) waveView.toSamples(x - waveView.centerX) < waveView.totalLength)
		{
			if (x < waveView.centerX) x = waveView.centerX;
			long from = waveView.waveStart;
			long to = (int) waveView.toSamples(x - waveView.centerX) + from;
			waveView.listener.onSeekRequested(to);
			// While stopped the marker moves at once; during playback only the listener is told.
			if (!waveView.playing) waveView.setPosition(to);
		}
		return handled;
	}

}
