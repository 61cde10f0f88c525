/*
 * List adapter for saved sessions shown by LauncherActivity. It reads its own items list set
 * through setItems, not ArrayAdapter's internal list, so getCount and getItem are overridden to
 * match. Only the selected row shows Load, Export and Delete buttons. Each button is tagged with
 * its row position, and onClick passes that position to the activity.
 */
package com.lanrato.loopr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class SavedLoopAdapter extends ArrayAdapter implements View.OnClickListener
{

	private int layoutId;

	private final int bytesPerMb = 1024 * 1024;

	private LauncherActivity activity;

	private ArrayList items;

	private int selectedPosition = -1;
    private int lastClicked = 0;

	public SavedLoopAdapter(Context context, int layoutId)
	{
        super(context, layoutId);

        // The context must be a LauncherActivity, since it is cast and used for inflation and
        // click handling.
        this.activity = (LauncherActivity)context;
        this.layoutId = layoutId;
	}

	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
		// Invalidated rather than changed, so every row is rebuilt and only the newly selected one
		// shows its buttons.
		notifyDataSetInvalidated();
	}

	public void setItems(ArrayList items)
	{
		this.items = items;
		notifyDataSetChanged();
	}

	public SavedLoop getSavedLoop(int position)
	{
		// Returns null for a position at or past the end; setItems must have been called first.
		return items.size() > position ? (SavedLoop)items.get(position) : null;
	}

	@Override
	public int getCount() {
		// Zero rows until setItems supplies a list.
		return (items != null) ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return getSavedLoop(position);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		ViewHolder holder;

		// Rows are recycled, so views are looked up once and kept in a ViewHolder stored as the
		// tag.
		if (view == null) {

			holder = new ViewHolder();
			view = activity.getLayoutInflater().inflate(layoutId, parent, false);
			holder.nameView = (TextView) view.findViewById(R.id.name_view);
			holder.infoView = (TextView) view.findViewById(R.id.info_view);
			holder.loadButton = (Button) view.findViewById(R.id.load_btn);
			holder.exportButton = (Button) view.findViewById(R.id.export_btn);
			holder.deleteButton = (Button) view.findViewById(R.id.delete_btn);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		if (selectedPosition == position) {
			holder.loadButton.setVisibility(View.VISIBLE);
			holder.loadButton.setOnClickListener(this);
			holder.loadButton.setTag(position);

			holder.exportButton.setVisibility(View.VISIBLE);
			holder.exportButton.setOnClickListener(this);
			holder.exportButton.setTag(position);

			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.deleteButton.setOnClickListener(this);
			holder.deleteButton.setTag(position);
		} else {
			// Recycled rows keep the listeners and tags of their earlier position, so unselected
			// rows clear them.
			holder.loadButton.setOnClickListener(null);
			holder.loadButton.setVisibility(View.GONE);

			holder.exportButton.setOnClickListener(null);
			holder.exportButton.setVisibility(View.GONE);

			holder.deleteButton.setOnClickListener(null);
			holder.deleteButton.setVisibility(View.GONE);
		}

		SavedLoop savedLoop = (SavedLoop)items.get(position);
		String size;

		// Sizes of 1 MiB or more show two decimals, e.g. 1572864 bytes gives 1.50 MB; smaller
		// sizes are cut down to whole KiB, e.g. 1536 bytes gives 1 KB.
		if(savedLoop.sizeBytes >= bytesPerMb) {
			size = String.format("%.2f", (float)savedLoop.sizeBytes / (float)bytesPerMb) + " MB";
		} else {
			size = (int)((float)savedLoop.sizeBytes / 1024f) + " KB";
		}

		holder.nameView.setText(savedLoop.name);

		// An entry with an imported file shows seconds; other entries show bars, beats and BPM.
		if(savedLoop.secondaryFile != null) {
			holder.infoView.setText(
				savedLoop.seconds + " Seconds | " + size
			);
		} else {
			holder.infoView.setText(
				savedLoop.bars + " Bars | " +
				savedLoop.beats + " Beats | " +
				savedLoop.bpm + " BPM | " + size
			);
		}
		
		return view;
	}

	@Override
	public void onClick(View view) {
		switch(view.getId())
        {
            case R.id.load_btn:
                // The tag holds the row position as an Integer, unboxed here for the activity.
                activity.openPatch((int) view.getTag());
                break;
            case R.id.export_btn:
                activity.openMixdown((int) view.getTag());
                break;
            case R.id.delete_btn:
                activity.confirmDelete((int) view.getTag());
                break;
        }
	}
}
