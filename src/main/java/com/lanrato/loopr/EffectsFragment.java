/*
 * Sends reverb room size and damping changes from two sliders to the host's audio bridge, and
 * hides the panel when its screen layout or close button is tapped.
 */
package com.lanrato.loopr;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

/**
 * Bottom panel with room size and damping sliders. The result of getActivity() must be a MainActivity.
 */
public class EffectsFragment extends android.support.v4.app.Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
	private RelativeLayout screen;
	private SavedLoop patch;
	private View rootView;
	private ImageButton closeButton;
	private SeekBar roomSizeSeek, dampingSeek;

	/**
	 * Closing is left to the host's hideBottomMenu.
	 */
	private void closeEffects ()
	{
		((MainActivity)getActivity()).hideBottomMenu();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fx_fragment, container, false);
		screen = (RelativeLayout) rootView.findViewById(R.id.screen);
		screen.setOnClickListener(this);
		roomSizeSeek = (SeekBar) rootView.findViewById(R.id.room_size_seek);
		roomSizeSeek.setOnSeekBarChangeListener(this);
		dampingSeek = (SeekBar) rootView.findViewById(R.id.damping_seek);
		dampingSeek.setOnSeekBarChangeListener(this);
		closeButton = (ImageButton) rootView.findViewById(R.id.close_btn);
		closeButton.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
	{
		// Only user drags are forwarded, scaled by 1/100, so progress 50 sends 0.5; programmatic
		// changes send nothing.
		if (fromUser)
		{
			if (seekBar == roomSizeSeek)
			{
				((MainActivity)getActivity()).audioBridge.setRoomSize(progress / 100f);
			}
			else if (seekBar == dampingSeek)
			{
				((MainActivity)getActivity()).audioBridge.setDamping(progress / 100f);
			}
		}
	}

	@Override
	public void onStartTrackingTouch (SeekBar seekBar) {}
	@Override
	public void onStopTrackingTouch (SeekBar seekBar) {}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Reads the host's session when the fragment is created, which also needs a MainActivity
		// host.
		patch = ((MainActivity) getActivity()).session;
	}
	
	@Override
	public void onClick (View v)
	{
		Log.e("click", v.toString());
		// A tap on the screen layout behind the sliders closes the panel the same way as the close
		// button.
		if (v == screen || v == closeButton)
		{
			closeEffects();
		}
	}
	
}
