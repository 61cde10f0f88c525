package com.lanrato.loopr;

/**
 * Loop and cursor state in frames, shared between the UI and PlaybackThread and guarded by its own
 * lock.
 */
class ChannelState
{
	final ImportActivity owner;
	public boolean selected, enabled, dirty;
	public long cursor;
	public long length;
	public long bytePosition;
	
	public ChannelState (ImportActivity owner, long length)
	{
		this.owner = owner;
		selected = false;
		enabled = false;
		dirty = false;
		this.length = length;
	}
	
}
