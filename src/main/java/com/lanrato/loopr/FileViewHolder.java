/*
 * Plain holder of one list row's label and icon views, kept as the row's tag.
 */
package com.lanrato.loopr;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches a row's views in its tag so recycled rows skip findViewById.
 */
class FileViewHolder
{
    TextView label;
    ImageView icon;
}
