/*
 * Shows the settings panel for the LoopView picked by the LOOP_INDEX argument and writes slider
 * changes straight into that view's shared buffers. onCreate copies the loop, its bar choices and
 * its stored volumes into fields, and onCreateView builds the widgets from them. User moves on the
 * sliders set volume, gain, pan and reverb as they happen. Closing goes through
 * MainActivity.hideBottomMenu, and onDestroy reloads the loop only if the volume slider was moved.
 */
package com.lanrato.loopr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

/**
 * Menu for one loop: volume, pan and reverb sliders plus undo, mute and pan-reset buttons.
 * onCreateView reads loopView, selectableBars, selectedBars and both volumes, which only onCreate() assigns.
 */
public class LoopMenuFragment extends android.support.v4.app.Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private View rootView;
    private RelativeLayout screen;
    private int[] selectableBars;
    private LinearLayout buttonHolder;
    private Button undoButton;
    private Button panButton;
    private ImageButton closeButton;
    private ImageButton muteButton;
    private SeekBar volumeSeek;
    private SeekBar panSeek;
    private SeekBar reverbSeek;
    private LoopView loopView;
    private BarSelector barSelector;
    private int selectedBars;
    private float baseVolume;
    /**
     * Slot 0 of volumeBuffer at creation time; -1, the value written when a loop is reset to
     * empty, makes the slider start at baseVolume instead.
     */
    private float savedVolume;
    /**
     * Set by any user move of the volume slider and checked in onDestroy, so the loop reloads once
     * when the menu closes rather than on each move.
     */
    private boolean volumeChanged = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.loop_menu_fragment, container, false);
        screen = (RelativeLayout) rootView.findViewById(R.id.screen);
        screen.setOnClickListener(this);
        buttonHolder = (LinearLayout) rootView.findViewById(R.id.button_holder);

        // The BarSelector is created in code and inserted at index 0 of buttonHolder with width 0
        // and weight 1, so it shares the row's width by weight with the holder's other children.
        barSelector = new BarSelector(getActivity(), selectableBars, selectedBars, loopView);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        barSelector.setLayoutParams(params);
        buttonHolder.addView(barSelector, 0);

        volumeSeek = (SeekBar) rootView.findViewById(R.id.vol_seek);
        volumeSeek.setOnSeekBarChangeListener(this);
        if (savedVolume == -1) {
            volumeSeek.setProgress((int) (baseVolume * 1000));
        } else {
            volumeSeek.setProgress((int) (savedVolume * 1000));
        }
        // Other tracks can change volume only in state 3, a state the gesture listener sets when a
        // loop with entries leaves state 1.
        if (!loopView.isTrackOne && loopView.state != 3) {
            volumeSeek.setEnabled(false);
        }

        // Pan seek bar is centred at 45
        panSeek = (SeekBar) rootView.findViewById(R.id.pan_seek);
        panSeek.setOnSeekBarChangeListener(this);
        // getPan returns an offset from centre, so a pan of 0 maps to progress 45 and
        // onProgressChanged subtracts 45 again.
        panSeek.setProgress(loopView.getPan() + 45);

        reverbSeek = (SeekBar) rootView.findViewById(R.id.reverb_seek);
        reverbSeek.setOnSeekBarChangeListener(this);
        reverbSeek.setProgress(loopView.getReverbPercent());

        closeButton = (ImageButton) rootView.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);

        muteButton = (ImageButton) rootView.findViewById(R.id.mute_btn);
        muteButton.setOnClickListener(this);
        if (loopView.isMuted()) {
            muteButton.setImageResource(R.drawable.ic_action_volume_muted);
        } else {
            muteButton.setImageResource(R.drawable.ic_action_volume_on);
        }

        undoButton = (Button) rootView.findViewById(R.id.undo_btn);
        undoButton.setOnClickListener(this);

        panButton = (Button) rootView.findViewById(R.id.pan_btn);
        panButton.setOnClickListener(this);

        if (loopView.entries.size() == 0) {
            undoButton.setEnabled(false);
            undoButton.setBackgroundColor(0xFF000000);
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loopView = ((MainActivity) getActivity()).loopViews[getArguments().getInt("LOOP_INDEX", 0)];
        selectedBars = loopView.barCount;
        selectableBars = getArguments().getIntArray("SELECTABLE_BARS");

        // Slot 0 of volumeBuffer holds the chosen volume and slot 0 of baseVolumeBuffer the base
        // volume. Track one always uses a base of 1.
        savedVolume = loopView.volumeBuffer.getFloat(0);
        if (loopView.isTrackOne) {
            baseVolume = 1;
        } else {
            baseVolume = loopView.baseVolumeBuffer.getFloat(0);
        }
    }

    @Override
    public void onDestroy() {
        // startLoading(true) runs here only if the user moved the volume slider during this menu
        // session.
        if (volumeChanged) {
            loopView.startLoading(true);
        }
        super.onDestroy();
    }

    private void goBack() {
        ((MainActivity) getActivity()).hideBottomMenu();
    }

    @Override
    public void onClick(View v) {
        // Close, mute and undo all close the menu after acting, while the pan reset keeps it open
        // and moves the slider back to centre.
        if (v == screen || v == closeButton) {
            goBack();
        } else if (v == undoButton) {
            loopView.reloadTrack();
            goBack();
        } else if (v == muteButton) {
            loopView.toggleMute();
            goBack();
        } else if (v == panButton) {
            // setPan(0) changes the sound; the following setProgress(45) is a programmatic change,
            // so onProgressChanged sees fromUser false and does not call setPan a second time.
            loopView.setPan(0);
            panSeek.setProgress(45);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            if (seekBar == volumeSeek) {
                // Volume is stored as progress / 1000 and the gain slot gets that volume divided
                // by baseVolume; for example progress 500 with a base of 0.8 gives volume 0.5 and
                // gain 0.625.
                loopView.volumeBuffer.putFloat(0, progress / 1000.0F);
                float volumeRatio = loopView.volumeBuffer.getFloat(0) / baseVolume;
                loopView.gainBuffer.putFloat(0, volumeRatio);
                volumeChanged = true;
            } else if (seekBar == panSeek) {
                loopView.setPan(progress - 45);
            } else if (seekBar == reverbSeek) {
                loopView.setReverbPercent(progress);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
