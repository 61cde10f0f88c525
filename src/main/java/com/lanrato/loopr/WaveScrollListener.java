/*
 * Receives loop handle moves and tap seeks from the waveform view, with positions in samples.
 */
package com.lanrato.loopr;

public interface WaveScrollListener
{
	public void onStartChanged (long start);

	public void onEndChanged (long end);

	public void onSeekRequested (long from);
}
