/*
 * Holds a playback cursor, loop bounds and three flags that all start false; only loopEnd is given
 * at construction.
 */
package com.lanrato.loopr;

class ChannelState
{
	final ImportActivity owner;
	public boolean seekRequested, enabled, looping;
	public long cursor;
	public long loopEnd;
	public long loopStart;
	
	public ChannelState (ImportActivity owner, long loopEnd)
	{
		this.owner = owner;
		seekRequested = false;
		enabled = false;
		looping = false;
		this.loopEnd = loopEnd;
	}
	
}
