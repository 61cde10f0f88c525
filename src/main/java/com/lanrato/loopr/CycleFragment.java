/*
 * Builds one row of the mixdown screen from its fragment arguments: a bar-count spinner, a
 * two-digit position label, one toggle button per loop, and add and remove buttons. Spinner
 * changes and loop toggles call resetExport on the host. The host reads the row back through
 * getSelectedBarCount and getSelectedIndices.
 */
package com.lanrato.loopr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts one cycle's bar spinner and one toggle button per loop. Every handler casts getActivity() to
 * MixdownActivity, so the host must be one.
 */
public class CycleFragment extends android.support.v4.app.Fragment implements View.OnClickListener
{
	private LinearLayout buttonHolder;
	private TextView indexView;
	private String indexText = "";
	/**
	 * Holds one entry per loop, read from the arguments; its length sets how many buttons are
	 * built, and false entries give disabled buttons.
	 */
	private boolean loopEnabled[];
	private boolean withMasterLoop;
	Spinner barSpinner;
	private int cycleId;
	private ImageButton addButton, removeButton;
	private int[] selectableBars;
	private ArrayList selectedIndices = new ArrayList();
	/**
	 * Last spinner position seen, so choosing the same entry again or the initial selection does
	 * not reset the export.
	 */
	int lastSpinnerPosition = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		cycleId = getArguments().getInt("CYCLE_ID", 0);
		selectableBars = getArguments().getIntArray("SELECTABLE_BARS");
		loopEnabled = getArguments().getBooleanArray("LOOP_DATAS_TRANSFER");
		withMasterLoop = getArguments().getBoolean("WITH_MASTER_LOOP", false);
	}
	
	public void onClick (View v)
	{
		if (v == addButton)
		{
			((MixdownActivity)getActivity()).addCycle(this);
		}
		else if (v == removeButton)
		{
			((MixdownActivity)getActivity()).removeCycle(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_cycle, container, false);
		barSpinner = (Spinner) view.findViewById(R.id.bar_spinner);
		barSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected (AdapterView<?> parent, View view, int pos, long id)
			{
				// populateSpinner sets lastSpinnerPosition before calling setSelection, so the
				// first selection event finds no change and leaves the export alone.
				if (lastSpinnerPosition != barSpinner.getSelectedItemPosition())
				{
					MixdownActivity activity = (MixdownActivity)getActivity();
					activity.resetExport();
				}
				lastSpinnerPosition = barSpinner.getSelectedItemPosition();
			}
			@Override
			public void onNothingSelected (AdapterView<?> parent)
			{
				
			}
		});
		populateSpinner();
		indexView = (TextView) view.findViewById(R.id.index_view);
		// The label shows the host's zero-based index of this cycle plus one, so index 0 gives "01
		// | ".
		setIndexLabel(((MixdownActivity)getActivity()).indexOfCycle(this) + 1);
		buttonHolder = (LinearLayout) view.findViewById(R.id.btn_holder);		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		params.setMargins(5, 5, 5, 5);
		for (int i=0;i<loopEnabled.length;i++)
		{
			RoundButton btn = new RoundButton(getContext(), i + 1);
			btn.setLayoutParams(params);
			btn.setBackgroundColor(0x00000000);
			// Only enabled loops get a click handler, and they start selected; disabled ones stay
			// unselected and inert.
			if (loopEnabled[i])
			{
				btn.setOnClickListener(new View.OnClickListener () {
					public void onClick (View v)
					{
						((RoundButton) v).toggleSelected();
						((MixdownActivity)getActivity()).resetExport();
					}
				});
				btn.toggleSelected();
			}
			btn.setEnabled(loopEnabled[i]);
			buttonHolder.addView(btn);
		}
		addButton = (ImageButton)view.findViewById(R.id.add_btn);
		addButton.getBackground().setAlpha(0);
		addButton.setOnClickListener(this);
		removeButton = (ImageButton)view.findViewById(R.id.remove_btn);
		removeButton.getBackground().setAlpha(0);
		// The cycle with id 1 can't be removed, so its remove button is disabled and shows the
		// greyed icon.
		if (cycleId == 1)
		{
			removeButton.setEnabled(false);
			removeButton.setImageResource(R.drawable.ic_action_remove_disabled);
		}
		else
		{
			removeButton.setOnClickListener(this);
		}
		return view;
	}
	
	public int getSelectedBarCount ()
	{
		// Maps the spinner position to the bar value at the same index, so position 2 over {1, 2,
		// 4} returns 4.
		return selectableBars[barSpinner.getSelectedItemPosition()];
	}

	private void populateSpinner ()
	{
        List<String> labels = new ArrayList<String>();
        if (withMasterLoop)
        {
        	for (int i=0;i<selectableBars.length;i++) labels.add("1/" + selectableBars[i] + " length");
        }
        else
        {
        	for (int i=0;i<selectableBars.length;i++) labels.add(selectableBars[i] + " bars");
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        barSpinner.setAdapter(adapter);
        // With a master loop the first entry is preselected, otherwise the last; with three
        // entries that is position 2.
        if (withMasterLoop) lastSpinnerPosition = 0;
        else lastSpinnerPosition = selectableBars.length - 1;
        barSpinner.setSelection(lastSpinnerPosition);
	}
	
	public void setIndexLabel (int index)
	{
		// Pads to two digits: 7 gives "07 | " and 12 gives "12 | ".
		if (index < 10)
		{
			indexText = "0" + index + " | ";
		}
		else
		{
			indexText = index + " | ";
		}
		indexView.setText(indexText);
	}
	
	/**
	 * Returns the same list on every call, cleared and refilled, with zero-based button positions
	 * boxed as Short; the button labelled 3 adds 2.
	 */
	public ArrayList getSelectedIndices ()
	{
		selectedIndices.clear();
		for (int i=0;i<buttonHolder.getChildCount();i++)
		{
			RoundButton b = (RoundButton) buttonHolder.getChildAt(i);
			if (b.isEnabled() && b.isToggled())
			{
				selectedIndices.add((short)i);
			}
		}
		return selectedIndices;
	}
	
}
