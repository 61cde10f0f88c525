/*
 * Settings panel for one loop, chosen by LOOP_INDEX, that adds a latency control to the volume
 * slider and mute button. The left and right buttons step MainActivity.latency by 1 ms within -25
 * to 25 and write a new playback offset in samples into the bridge's offsetBuffer. If the latency
 * moved, onDestroy reloads every later loop that has entries. Volume moves write volume and gain
 * into the loop's buffers the same way LoopMenuFragment does.
 */
package com.lanrato.loopr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class MasterLoopMenuFragment extends android.support.v4.app.Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private View rootView;
    private RelativeLayout screen;
    private ImageButton closeButton;
    private ImageButton muteButton;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private SeekBar volumeSeek;
    private JNIBridge bridge;
    private MainActivity activity;
    private LoopView loopView;
    private TextView msText;
    private float baseVolume;
    private float savedVolume;
    /**
     * Playback offset captured when the menu opens; each latency step is added to this value, not
     * to the last written offset, so repeated steps never stack twice.
     */
    private int baseOffset;
    private boolean offsetChanged = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.master_loop_menu_fragment, container, false);
        screen = (RelativeLayout) rootView.findViewById(R.id.screen);
        screen.setOnClickListener(this);

        volumeSeek = (SeekBar) rootView.findViewById(R.id.vol_seek);
        volumeSeek.setOnSeekBarChangeListener(this);
        if (savedVolume == -1) {
            volumeSeek.setProgress((int) (baseVolume * 1000));
        } else {
            volumeSeek.setProgress((int) (savedVolume * 1000));
        }
        // As in LoopMenuFragment, tracks other than track one can change volume only in state 3.
        if (!loopView.isTrackOne && loopView.state != 3) {
            volumeSeek.setEnabled(false);
        }

        muteButton = (ImageButton) rootView.findViewById(R.id.mute_btn);
        muteButton.setOnClickListener(this);
        if (loopView.isMuted()) {
            muteButton.setImageResource(R.drawable.ic_action_volume_muted);
        } else {
            muteButton.setImageResource(R.drawable.ic_action_volume_on);
        }

        closeButton = (ImageButton) rootView.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);

        leftButton = (ImageButton) rootView.findViewById(R.id.left_btn);
        leftButton.setOnClickListener(this);

        rightButton = (ImageButton) rootView.findViewById(R.id.right_btn);
        rightButton.setOnClickListener(this);

        msText = (TextView) rootView.findViewById(R.id.ms_text);
        // Positive latencies get a leading plus: 3 shows "+3 ms", 0 shows "0 ms" and -4 shows "-4
        // ms".
        msText.setText((activity.latency > 0 ? "+" : "") + activity.latency + " ms");

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (MainActivity) getActivity();
        bridge = activity.audioBridge;
        loopView = activity.loopViews[getArguments().getInt("LOOP_INDEX", 0)];
        baseOffset = activity.playbackOffset;
        // A stored volume of -1 makes the slider start at baseVolume instead.
        savedVolume = loopView.volumeBuffer.getFloat(0);
        if (loopView.isTrackOne) {
            baseVolume = 1;
        } else {
            baseVolume = loopView.baseVolumeBuffer.getFloat(0);
        }
    }

    @Override
    public void onDestroy() {
        if (offsetChanged) {
            // Starting at 1 skips loopViews[0], and loops without entries have nothing to reload.
            for (int i = 1; i < activity.loopViews.length; i++) {
                if (activity.loopViews[i].entries.size() > 0) {
                    activity.loopViews[i].startLoading(true);
                }
            }
        }
        super.onDestroy();
    }

    private void goBack() {
        activity.hideBottomMenu();
    }

    // Converts the latency in ms to samples and adds it to the base offset
    private void updateOffsetLabel() {
        offsetChanged = true;
        if (activity.latency > 0) {
            msText.setText("+" + activity.latency + " ms");
        } else {
            msText.setText("" + activity.latency + " ms");
        }
        // sampleRate / 1000 is samples per millisecond; at 48000 that is 48, so latency -5 with
        // baseOffset 1000 writes 1000 - 240 = 760.
        bridge.offsetBuffer.putInt(0, baseOffset + (int) (activity.latency * (bridge.sampleRate / 1000)));
    }

    @Override
    public void onClick(View v) {
        if (v == screen || v == closeButton) {
            goBack();
        } else if (v == rightButton) {
            // Clamped at 25 ms each way; a press at the limit does nothing and writes no offset.
            if (activity.latency < 25) {
                activity.latency++;
                updateOffsetLabel();
            }
        } else if (v == leftButton) {
            if (activity.latency > -25) {
                activity.latency--;
                updateOffsetLabel();
            }
        } else if (v == muteButton) {
            loopView.toggleMute();
            goBack();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Same volume and gain writes as LoopMenuFragment, but no change flag is set, so this
            // slider never triggers a reload in onDestroy.
            loopView.volumeBuffer.putFloat(0, progress / 1000.0F);
            float volumeRatio = loopView.volumeBuffer.getFloat(0) / baseVolume;
            loopView.gainBuffer.putFloat(0, volumeRatio);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
