/*
 * Caches a list row's views so SavedLoopAdapter skips repeated lookups.
 */
package com.lanrato.loopr;

import android.widget.Button;
import android.widget.TextView;

class ViewHolder
{
	TextView nameView;
	TextView infoView;
	Button loadButton;
	Button exportButton;
	Button deleteButton;
}
