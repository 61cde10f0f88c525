/*
 * Shows a File array as list rows, each with its name and a folder icon for directories. Rows are
 * read from this array directly and not from the base adapter's own storage.
 */
package com.lanrato.loopr;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class FileListAdapter extends ArrayAdapter
{
	Context context;
	int layoutResource;
	/**
	 * Null until setFiles runs; getCount then reports 0, so no row is built.
	 */
	private File files[];

	public FileListAdapter (Context context, int resource)
	{
		super(context, resource);
		this.context = context;
		layoutResource = resource;
	}
	
	public void setFiles (File files[])
	{
		this.files = files;
	}

	public int getCount ()
	{
		if (files == null) return 0;
		return files.length;
	}
	
	public View getView (int position, View convertView, ViewGroup parent) 
	{
		View row = convertView;
		
		FileViewHolder holder = null;
		// A new row is inflated only when none is recycled; its view holder is kept in the tag so
		// that reused rows skip the view lookups.
		if (row == null)
		{
			// The context given to the constructor must be an Activity for this cast.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResource, parent, false);
			holder = new FileViewHolder();
			holder.label = (TextView) row.findViewById(R.id.label_view);
			holder.icon = (ImageView) row.findViewById(R.id.icon_view);
			row.setTag(holder);
		}
		else
		{
			holder = (FileViewHolder)row.getTag();
		}
		
		holder.label.setText(files[position].getName());
		
		if (files[position].isDirectory())
		{
			holder.icon.setImageResource(R.drawable.ic_action_collection);
			holder.icon.setVisibility(View.VISIBLE);
		}
		else
		{
			// GONE rather than INVISIBLE, so file rows leave no gap where the icon would be.
			holder.icon.setVisibility(View.GONE);
		}
		
		return row;
	}
	
}
