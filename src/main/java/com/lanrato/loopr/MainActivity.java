/*
 * Builds the deck session from the intent, waits until every LoopView reports its size, then opens
 * the engine through JNIBridge and, for a saved loop, reloads its tracks into the views' shared
 * buffers. Recording snapshots are written and restored on LoopWriteThread and LoopReadThread,
 * whose failures come back to the UI thread as error dialogs. Loop, save and effects menus take
 * turns in one bottom menu slot. On destroy the stream is stopped, the engine released and every
 * snapshot file deleted.
 */
package com.lanrato.loopr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.UUID;

/**
 * The loop deck. Track one (id track1) is the master loop, the click track or an imported loop;
 * the other LoopViews are tracks to record on. The engine is made once every LoopView has its size.
 * The intent's long "dbid" picks the session: -1 a new deck (int extras "bars", "beats", "bpm"),
 * -2 an imported loop ("loopfile" in importDir, "repeats"), otherwise a saved loop's id.
 */
public class MainActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener, DialogCallback {

    /**
     * Request code of the engine-open failure dialog; only this code makes onPositive finish the
     * activity.
     */
    private static final int ENGINE_ERROR = 1;
    /**
     * Bar counts offered when the master is the click track; barChoices trims this to the deck's
     * length.
     */
    private static final int[] BAR_CHOICES = {1, 2, 4, 8, 12, 16, 32};
    /**
     * Offered instead of BAR_CHOICES when the session has an imported master loop.
     */
    private static final int[] DIVISIONS = {1, 2, 4, 8};

    LoopView[] loopViews;
    JNIBridge audioBridge;
    SavedLoop session;
    /** The master menu's latency nudge in ms, -25..25. */
    int latency = 0;
    /** The playback offset in samples the engine was made with (preference LATENCY). */
    int playbackOffset;
    boolean playing = false;
    LoopView selectedLoop;
    Bitmap volumeMutedIcon, masterVolumeOnIcon, masterVolumeOffIcon;
    InterstitialAd interstitialAd;
    AdRequest adRequest;

    /**
     * True only after audioBridge.create succeeded; play and onClick do nothing until then.
     */
    private boolean engineOpen = false;
    private Fragment bottomMenu;
    private RelativeLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is set before super.onCreate, and the no-title feature is requested
        // before setContentView, which the window requires for it to take effect.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // A missing dbid counts as -1, a new deck with the default extras of 1 bar, 4 beats and
        // 120 bpm.
        long id = getIntent().getLongExtra("dbid", -1L);
        if (id == -2L) {
            session = new SavedLoop(getIntent().getStringExtra("loopfile"), getIntent().getIntExtra("repeats", 1));
        } else if (id >= 0) {
            session = PatchDatabase.getInstance(this).loadPatch(id);
        } else {
            session = new SavedLoop(getIntent().getIntExtra("bars", 1), getIntent().getIntExtra("beats", 4), getIntent().getIntExtra("bpm", 120));
        }
        // A null session ends the activity before any view or engine is made.
        if (session == null) {
            finish();
            return;
        }

        volumeMutedIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_volume_muted);
        masterVolumeOnIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_master_volume_on);
        masterVolumeOffIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_master_volume_off);

        setContentView(R.layout.activity_main);
        rootLayout = (RelativeLayout) findViewById(R.id.root);
        // Index 0 is track1, the master; loadTracks, showHelp and showLoopMenu rely on this order.
        loopViews = new LoopView[] {(LoopView) findViewById(R.id.track1), (LoopView) findViewById(R.id.track2),
                (LoopView) findViewById(R.id.track3), (LoopView) findViewById(R.id.track4), (LoopView) findViewById(R.id.track5)};
        findViewById(R.id.save_btn).setOnClickListener(this);
        findViewById(R.id.fx_btn).setOnClickListener(this);
        findViewById(R.id.help_btn).setOnClickListener(this);

        adRequest = new AdRequest.Builder().build();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.setAdListener(new InterstitialAdListener(this));
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Each LoopView calls this from onSizeChanged. The first call that finds every track sized
     * makes the engine, resets every loop and puts a saved session's tracks back.
     */
    void onTrackReady() {
        // Once the bridge exists, later calls return at once; a track with no trackBitmap yet
        // means not every view is sized.
        if (audioBridge != null) return;
        for (LoopView loopView : loopViews) {
            if (loopView.trackBitmap == null) return;
        }
        // 5120 samples is used when no LATENCY preference is stored.
        playbackOffset = PreferenceManager.getDefaultSharedPreferences(this).getInt("LATENCY", 5120);
        audioBridge = new JNIBridge(this, session);
        engineOpen = audioBridge.create(loopViews, playbackOffset);
        // On failure the dialog's positive button finishes the activity via ENGINE_ERROR;
        // audioBridge stays set, so this method will not try again.
        if (!engineOpen) {
            showErrorDialog("Error", "Could not open the audio engine", R.drawable.ic_action_error, this, false, ENGINE_ERROR, "OK");
            return;
        }
        // Each loop starts in state 0 with volume -1, base volume 0 and gain 1; loadTracks
        // overwrites these for saved tracks afterward.
        for (LoopView loopView : loopViews) {
            loopView.stateBuffer.putInt(0, 0);
            loopView.volumeBuffer.putFloat(0, -1);
            loopView.baseVolumeBuffer.putFloat(0, 0);
            loopView.gainBuffer.putFloat(0, 1);
        }
        // Only a saved session with both audio and settings has tracks to restore.
        if (session.audioFile != null && session.settingsJson != null) {
            loadTracks();
        }
    }

    /**
     * The saved audio holds the non-empty tracks back to back, each the master's sampleCount floats;
     * each goes back at the current offset with its settings (volume = baseVolumeBuffer, leftVolume =
     * volumeBuffer, rightVolume = gainBuffer), in state 3 and as its first snapshot.
     */
    private void loadTracks() {
        TrackSettings[] settings = TrackSettings.fromJson(session.settingsJson);
        // Tracks are placed at the engine's current offset; example, with offset 1000 and length
        // 88200 samples, bytes 4000 to 356800 of levelBuffer are filled.
        int offset = audioBridge.offsetBuffer.getInt(0);
        int length = (int) loopViews[0].sampleCount;
        try {
            FileChannel channel = new FileInputStream(new File(LauncherActivity.dataDir, session.audioFile)).getChannel();
            // Settings and views are paired by index; the shorter of the two arrays bounds the
            // loop.
            for (int i = 0; i < loopViews.length && i < settings.length; i++) {
                LoopView loopView = loopViews[i];
                TrackSettings track = settings[i];
                loopView.setPan(track.pan);
                loopView.setReverbPercent(track.reverbPercent);
                // Track 0 and empty tracks still get pan and reverb; empty tracks beyond track 0
                // consume no audio from the file and keep their reset volumes.
                if (i > 0 && !track.holdsAudio()) continue;
                loopView.volumeBuffer.putFloat(0, track.leftVolume);
                loopView.gainBuffer.putFloat(0, track.rightVolume);
                // Track 0 reads no audio here; only its two volume values are restored.
                if (i == 0) continue;
                loopView.baseVolumeBuffer.putFloat(0, track.volume);
                // trackId carries the track's bar count; setBars runs only when it differs from
                // the view's current one.
                if (track.trackId != loopView.barCount) loopView.setBars(track.trackId);

                // limit and position frame exactly this track's length floats, so the read stops
                // at the track boundary and the next track continues from the channel's current
                // position.
                loopView.levelBuffer.limit((offset + length) * 4);
                loopView.levelBuffer.position(offset * 4);
                while (loopView.levelBuffer.hasRemaining() && channel.read(loopView.levelBuffer) > 0) ;
                // clear resets position and limit so the absolute getFloat calls below see the
                // whole buffer.
                loopView.levelBuffer.clear();
                // One summary float per 128 samples, the block's peak, as the engine keeps it.
                for (int block = 0; block * 128 < offset + length; block++) {
                    float peak = 0;
                    // The last block is cut at offset + length; example, offset + length 300 gives
                    // blocks 0..127, 128..255 and 256..299.
                    for (int s = block * 128; s < Math.min(block * 128 + 128, offset + length); s++) {
                        float value = loopView.levelBuffer.getFloat(s * 4);
                        // Absolute values are compared but the signed sample is stored, so the
                        // peak keeps its sign.
                        if (Math.abs(value) > Math.abs(peak)) peak = value;
                    }
                    loopView.sampleBuffer.putFloat(block * 4, peak);
                }
                // State 3 goes into both the field and the shared buffer before refreshColor runs.
                loopView.state = 3;
                loopView.stateBuffer.putInt(0, 3);
                loopView.refreshColor();
                // Each restored track becomes its loop's first snapshot, so startOverdub has a
                // snapshot to return to.
                saveTempRecording(loopView);
            }
            channel.close();
        } catch (IOException e) {
            showErrorDialog("Error", "Unable to load the saved tracks", R.drawable.ic_action_error, this, false, 0, "OK");
        }
    }

    void play() {
        if (!engineOpen) return;
        // Toggle: a running stream stops, otherwise it starts; playing changes only when the start
        // call returns normally.
        if (playing) {
            audioBridge.stopStream();
            playing = false;
        } else {
            try {
                audioBridge.startStream();
                playing = true;
            } catch (IOException e) {
                showErrorDialog("Error", "Unable to start the audio stream", R.drawable.ic_action_error, this, false, 0, "OK");
            }
        }
        // Every view is invalidated after the toggle, whether or not starting succeeded.
        for (LoopView loopView : loopViews) {
            loopView.invalidate();
        }
    }

    /** Writes the loop's levels to a new private file and pushes them as a snapshot. */
    void saveTempRecording(LoopView loopView) {
        // A random UUID name keeps snapshot files from colliding across loops and calls.
        String fileName = UUID.randomUUID().toString() + ".snap";
        try {
            FileOutputStream stream = openFileOutput(fileName, MODE_PRIVATE);
            // Writing happens on LoopWriteThread; this method returns once the file is open.
            new LoopWriteThread(this, loopView, fileName, stream.getChannel()).start();
        } catch (IOException e) {
            // Only a failure to open the file is reported here; passing false makes
            // showOverdubError show the dialog.
            showOverdubError(loopView, null, false);
        }
    }

    /** Restores the newest snapshot (discard true) or drops it and restores the one before. */
    void startOverdub(LoopView loopView, boolean discard) {
        new LoopReadThread(this, loopView, discard).start();
    }

    /** selectedLoop is the track that is armed or recording, null when none is. */
    void updateSelection(LoopView loopView) {
        // States 1 and 2 select the loop; leaving them clears selectedLoop only if this loop was
        // the selected one, so another track's selection survives.
        if (loopView.state == 1 || loopView.state == 2) {
            selectedLoop = loopView;
        } else if (selectedLoop == loopView) {
            selectedLoop = null;
        }
    }

    /**
     * Callable from worker threads; success true does nothing, false posts an error dialog to the
     * UI thread.
     */
    void showOverdubError(LoopView loopView, String fileName, boolean success) {
        if (!success) showErrorFromThread("Unable to save the recording");
    }

    void showOverdubStatusError(LoopView loopView, boolean success) {
        if (!success) showErrorFromThread("Unable to restore the recording");
    }

    /**
     * Dialogs must be shown on the UI thread, so worker-thread errors are posted through
     * runOnUiThread.
     */
    private void showErrorFromThread(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showErrorDialog("Error", text, R.drawable.ic_action_error, MainActivity.this, false, 0, "OK");
            }
        });
    }

    void showErrorDialog(String title, String text, int icon, DialogCallback callback, boolean cancelButton, int requestCode, String positiveButton) {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.configure(title, text, icon, callback, cancelButton, requestCode, positiveButton, null);
        dialog.show(getSupportFragmentManager(), "error");
    }

    /** The bar counts of 1, 2, 4, 8, 12, 16, 32 up to bars (at least 1). */
    static int[] barChoices(int bars) {
        // BAR_CHOICES[0] is always included; example, bars 8 counts up to 4 and returns 1, 2, 4,
        // 8, while bars 0 still returns just 1.
        int count = 1;
        while (count < BAR_CHOICES.length && BAR_CHOICES[count] <= bars) count++;
        return Arrays.copyOf(BAR_CHOICES, count);
    }

    void showLoopMenu(LoopView loopView) {
        int[] bars = DIVISIONS;
        // A session with an imported master offers DIVISIONS regardless of its bar count.
        if (session.secondaryFile == null) bars = barChoices(session.bars);
        Bundle arguments = new Bundle();
        // LOOP_INDEX is the view's position in loopViews, 0 for the master.
        arguments.putInt("LOOP_INDEX", Arrays.asList(loopViews).indexOf(loopView));
        arguments.putIntArray("SELECTABLE_BARS", bars);
        showBottomMenu(loopView.isTrackOne ? new MasterLoopMenuFragment() : new LoopMenuFragment(), arguments);
    }

    private void showBottomMenu(Fragment fragment, Bundle arguments) {
        // Only one bottom menu exists at a time; any current one is removed first.
        hideBottomMenu();
        fragment.setArguments(arguments);
        bottomMenu = fragment;
        getSupportFragmentManager().beginTransaction().add(R.id.bottom_menu, fragment).commit();
    }

    void hideBottomMenu() {
        if (bottomMenu != null) {
            // commitAllowingStateLoss lets removal proceed after the activity's state has been
            // saved, where commit would throw.
            getSupportFragmentManager().beginTransaction().remove(bottomMenu).commitAllowingStateLoss();
            bottomMenu = null;
        }
    }

    @Override
    public void onClick(View view) {
        if (!engineOpen) return;
        switch (view.getId()) {
            case R.id.save_btn:
                Bundle arguments = new Bundle();
                // SaveFragment receives the engine's current offset as LATENCY.
                arguments.putInt("LATENCY", audioBridge.offsetBuffer.getInt(0));
                showBottomMenu(new SaveFragment(), arguments);
                break;
            case R.id.fx_btn:
                showBottomMenu(new EffectsFragment(), new Bundle());
                break;
            case R.id.help_btn:
                showHelp();
                break;
        }
    }

    /** Callouts at track one (mute metronome, menu, play/stop) and track two (mute, menu, record). */
    private void showHelp() {
        // 24 floats: 2 tracks times 3 callouts times 4 values, two points per callout.
        float[] coordinates = new float[24];
        int[] rootLocation = new int[2];
        rootLayout.getLocationInWindow(rootLocation);
        for (int t = 0; t < 2; t++) {
            LoopView loopView = loopViews[t];
            loopView.getLocationInWindow(loopView.locationBuffer);
            // Converts outerRect's center from window coordinates to rootLayout coordinates, where
            // the help overlay is added.
            float x = loopView.locationBuffer[0] - rootLocation[0] + loopView.outerRect.centerX();
            float y = loopView.locationBuffer[1] - rootLocation[1] + loopView.outerRect.centerY();
            for (int c = 0; c < 3; c++) {
                // Example: track 1, callout 2 starts at index (1 * 3 + 2) * 4 = 20.
                int k = (t * 3 + c) * 4;
                // Callouts sit left of, at and right of center by 0.3 diameters; each second point
                // is 0.1 diameter further left and 0.25 diameter above, level or below.
                coordinates[k] = x + (c - 1) * loopView.diameter * 0.3f;
                coordinates[k + 1] = y;
                coordinates[k + 2] = coordinates[k] - loopView.diameter * 0.1f;
                coordinates[k + 3] = y + (c - 1) * loopView.diameter * 0.25f;
            }
        }
        HelpView helpView = new HelpView(this);
        rootLayout.addView(helpView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        helpView.setCoordinates(coordinates);
    }

    @Override
    public void onBackPressed() {
        // The ad is shown, if loaded, before the default back handling finishes the activity.
        if (interstitialAd != null && interstitialAd.isLoaded()) interstitialAd.show();
        super.onBackPressed();
    }

    @Override
    public void onPositive(int requestCode, Object target) {
        // Other error dialogs use request code 0 and leave the activity open.
        if (requestCode == ENGINE_ERROR) finish();
    }

    @Override
    public void onNegative(int requestCode, Object target) {}

    @Override
    protected void onDestroy() {
        // Nothing is released when onTrackReady never created the bridge.
        if (audioBridge != null) {
            // The stream is stopped before release, and each loop's snapshot files in private
            // storage are deleted.
            if (playing) audioBridge.stopStream();
            playing = false;
            audioBridge.release();
            for (LoopView loopView : loopViews) {
                for (LoopSnapshot snapshot : loopView.entries) deleteFile(snapshot.fileName);
            }
        }
        super.onDestroy();
    }
}
