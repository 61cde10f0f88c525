package com.lanrato.loopr;

/**
 * requestCode tells dialogs apart. target is the payload given to configure.
 */
public interface DialogCallback
{
	public void onPositive (int requestCode, Object target);
	public void onNegative (int requestCode, Object target);
}
