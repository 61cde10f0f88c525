/*
 * Streams PCM from the import activity's file into its AudioTrack in chunks until playing turns
 * false or the file runs out. On each pass, under the lock on loopState, it applies a pending
 * seek, clips the chunk at the loop end and publishes the frame cursor, so the UI thread can
 * change those fields while the thread runs. Every second chunk it moves the waveform marker and
 * posts the time label to the handler.
 */
package com.lanrato.loopr;

import android.util.Log;

import java.io.IOException;

class PlaybackThread extends Thread
{
	final ImportActivity importActivity;
	private int bytesRead = 0;
	private long position = 0;
	private long lastReported = 0;
	private long lastSync = 0;
	private int counter = 0;
	private int chunkSize = 0;
	private boolean seekPending = false;
	private long endOffset;

	public PlaybackThread (ImportActivity importActivity)
	{
		this.importActivity = importActivity;
		if (importActivity.loopState.looping)
		{
			// Byte offset = frame × 2 bytes × channels, so frame 1000 in stereo starts at byte
			// 4000.
			position = importActivity.loopState.loopStart * 2 * importActivity.channelCount;
		}
		else
		{
			position = importActivity.loopState.cursor * 2 * importActivity.channelCount;
		}
	}
	
	public void run ()
	{
		try
		{
			importActivity.pcmFile.seek(position);
			while (importActivity.playing)
			{
				// Reset on every pass because the loop clipping below may have shortened the
				// previous chunk.
				chunkSize = importActivity.chunkBuffer.length;
				synchronized (importActivity.loopState)
				{
					// A seek request jumps to cursor once and is then cleared.
					if (importActivity.loopState.seekRequested)
					{
						position = importActivity.loopState.cursor * 2 * importActivity.channelCount;
						importActivity.pcmFile.seek(position);
						importActivity.loopState.seekRequested = false;
					}
					if (importActivity.loopState.looping)
					{
						// Set when the previous chunk reached the loop end. Seeks back to
						// loopStart before the next read.
						if (seekPending)
						{
							position = importActivity.loopState.loopStart * 2 * importActivity.channelCount;
							importActivity.pcmFile.seek(position);
							seekPending = false;
						}
						// Cut the read at the loop end and jump back on the next pass
						endOffset = importActivity.loopState.loopEnd * 2 * importActivity.channelCount;
						if (position + chunkSize >= endOffset)
						{
							// With stereo audio, loopEnd 1000 frames ends at byte 4000; at
							// position 3000 with 4096-byte chunks, only 1000 bytes are read.
							chunkSize = (int) (endOffset - position);
							seekPending = true;
						}
					}
					importActivity.loopState.cursor = position / (importActivity.channelCount * 2);
				}
				bytesRead = importActivity.pcmFile.read(importActivity.chunkBuffer, 0, chunkSize);
				importActivity.audioTrack.write(importActivity.chunkBuffer, 0, bytesRead);
				position += bytesRead;
				// A short read means the file has ended, so the UI thread stops playback and
				// clears the marker with -1, and the loop exits.
				if (bytesRead < chunkSize)
				{
					importActivity.runOnUiThread(new Runnable () {
						public void run ()
						{
							importActivity.stopPlayback();
							importActivity.waveView.setPosition(-1);
						}
					});
					break;
				}
				counter++;
				// The UI refreshes only on every second chunk, which halves the posted updates.
				if (counter == 2)
				{
					counter = 0;
					final long framePosition = position / (importActivity.channelCount * 2);
					importActivity.waveView.setPosition(framePosition);
					importActivity.handler.post(new Runnable () {
						public void run ()
						{
							importActivity.positionText.setText(importActivity.formatTime(framePosition, importActivity.positionSuffix));	
						}
					});
					importActivity.waveView.postInvalidate();
				}
			}
			// Reached when playing turns false or after the end-of-file break.
			importActivity.audioTrack.stop();
			importActivity.audioTrack.flush();
		}
		catch (IOException e)
		{
			Log.e("playthread", e.getMessage(), e);
			importActivity.playing = false;
			importActivity.waveView.setPlaying(importActivity.playing);
		}
	}
}
