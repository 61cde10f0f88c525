/*
 * Turns a saved loop into a rendered arrangement: onCreate derives track lengths from the saved
 * files, the user builds a list of CycleFragments, render mixes them through JNIBridge's mixdown
 * into a cache PCM file off the UI thread, and that file is then previewed or exported. The cycles
 * list and cycleHolder's children stay in the same order, and any change to the arrangement marks
 * the render stale. exportIdle is false while rendering or exporting, blocking a second job and
 * disabling export; rendered and player decide the render button's label.
 */
package com.lanrato.loopr;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.axet.libogg.Jogg_packet;
import com.github.axet.libogg.Jogg_page;
import com.github.axet.libogg.Jogg_stream_state;
import com.github.axet.libvorbis.Jvorbis_block;
import com.github.axet.libvorbis.Jvorbis_comment;
import com.github.axet.libvorbis.Jvorbis_dsp_state;
import com.github.axet.libvorbis.Jvorbis_info;
import com.github.axet.libvorbis.Jvorbis_pcm;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Random;

/**
 * Arranges a saved loop into cycles (one CycleFragment each), renders them with the engine's
 * mixdown into 16-bit stereo PCM, previews the render and exports it as WAV or OGG.
 * Started with long extra "dbid", the saved loop's id.
 */
public class MixdownActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener, DialogCallback {

    /** Frames mixed per renderCycle call. */
    private static final int CHUNK = 4096;

    /**
     * False from the start of a render or export; finishExport sets it back for exports.
     */
    volatile boolean exportIdle = true;
    TextView actionInfo;
    /**
     * Indexed by exportMode: 0 writes WAV, 1 OGG.
     */
    final String[] exportFormats = {"WAV", "OGG"};
    int exportMode = 0;
    /** Public folder the exports go to. */
    File exportDir;
    /**
     * Cache file of raw 16-bit stereo PCM, 4 bytes per frame, rewritten by every render.
     */
    File renderFile;

    private SavedLoop savedLoop;
    private TrackSettings[] settings;
    /**
     * Per track, whether the track has audio to mix; also passed to every cycle as
     * LOOP_DATAS_TRANSFER.
     */
    private boolean[] holdsAudio;
    private boolean withMasterLoop;
    /**
     * masterLength and barLength are in frames; barLength is masterLength divided by the bar
     * count.
     */
    private int masterLength, barLength, sampleRate;
    private int[] selectableBars;

    private final ArrayList<CycleFragment> cycles = new ArrayList<>();
    private int cycleCount = 0;
    private LinearLayout cycleHolder;
    private Button renderButton, exportButton;
    private ProgressBar progressBar;
    private volatile boolean rendered = false;
    /**
     * The running preview thread, or null; clearing it is how stopPlayer ends playback.
     */
    private volatile Thread player;
    private File exportFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cycles live only in this activity's list, so fragments are not restored from a saved state.
        super.onCreate(null);
        setContentView(R.layout.activity_mixdown);
        cycleHolder = (LinearLayout) findViewById(R.id.cycle_holder);
        actionInfo = (TextView) findViewById(R.id.action_info);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        renderButton = (Button) findViewById(R.id.render_btn);
        renderButton.setOnClickListener(this);
        exportButton = (Button) findViewById(R.id.export_btn);
        exportButton.setOnClickListener(this);

        // Render, preview and export all use this one sample rate.
        sampleRate = AudioConfig.create(this).getSampleRate();
        renderFile = new File(getCacheDir(), "mixdown.pcm");
        exportDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Loopr");

        savedLoop = PatchDatabase.getInstance(this).loadPatch(getIntent().getLongExtra("dbid", -1));
        settings = TrackSettings.fromJson(savedLoop.settingsJson);
        withMasterLoop = savedLoop.secondaryFile != null;
        // Track 0 is the master: an imported loop holds audio, the metronome is left out. Other
        // tracks saved all-zero volumes when empty, and only the others are in the audio file.
        holdsAudio = new boolean[settings.length];
        holdsAudio[0] = withMasterLoop;
        int saved = 0;
        for (int i = 1; i < settings.length; i++) {
            holdsAudio[i] = settings[i].holdsAudio();
            if (holdsAudio[i]) saved++;
        }
        if (withMasterLoop) {
            // Floats in the imported file times bars; example, 352800 bytes are 88200 floats, and
            // 4 bars give 352800 frames.
            masterLength = (int) (new File(LauncherActivity.importDir, savedLoop.secondaryFile).length() / 4) * savedLoop.bars;
        } else if (saved > 0) {
            // Each saved track spans the master loop's length.
            masterLength = (int) (new File(LauncherActivity.dataDir, savedLoop.audioFile).length() / 4 / saved);
        }
        // max(1, ...) avoids dividing by zero for a bar count of 0.
        barLength = masterLength / Math.max(1, savedLoop.bars);

        selectableBars = MainActivity.barChoices(savedLoop.bars);

        // The arrangement starts with one cycle, and the export button stays disabled until a
        // render.
        insertCycle(0);
        updateExportButton();
    }

    @Override
    protected void onDestroy() {
        stopPlayer();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == renderButton) {
            // Ignored while a render or export runs.
            if (!exportIdle) return;
            if (!rendered) {
                exportIdle = false;
                actionInfo.setText("Rendering...");
                // The task renders off the UI thread; without a fresh render the button renders,
                // otherwise it toggles the preview.
                new RenderMixdownTask(this).execute();
            } else if (player != null) {
                stopPlayer();
            } else {
                startPlayer();
            }
            updateExportButton();
        } else if (v == exportButton) {
            new ExportModeDialogFragment().show(getSupportFragmentManager(), "export");
        }
    }

    private void insertCycle(int index) {
        FrameLayout frame = new FrameLayout(this);
        // Each cycle gets its own container with a generated id, so its fragment can be added to
        // it by id.
        frame.setId(View.generateViewId());
        cycleHolder.addView(frame, index);

        Bundle args = new Bundle();
        // CYCLE_ID only grows, so ids are not reused after a removal.
        args.putInt("CYCLE_ID", ++cycleCount);
        args.putIntArray("SELECTABLE_BARS", selectableBars);
        args.putBooleanArray("LOOP_DATAS_TRANSFER", holdsAudio);
        args.putBoolean("WITH_MASTER_LOOP", withMasterLoop);
        CycleFragment cycle = new CycleFragment();
        cycle.setArguments(args);
        // The list and cycleHolder get the same index, keeping their orders equal; removeCycle
        // relies on that.
        cycles.add(index, cycle);
        // commitNow attaches the fragment at once, so renumberCycles sees its view if one was
        // made.
        getSupportFragmentManager().beginTransaction().add(frame.getId(), cycle).commitNow();
        renumberCycles();
    }

    private void renumberCycles() {
        // A cycle whose view is not made yet takes its label from indexOfCycle in onCreateView.
        for (int i = 0; i < cycles.size(); i++) {
            if (cycles.get(i).getView() != null) cycles.get(i).setIndexLabel(i + 1);
        }
    }

    void addCycle(CycleFragment cycle) {
        // The new cycle goes right after the one asking; an unknown cycle gives index -1 and
        // inserts at the top.
        insertCycle(cycles.indexOf(cycle) + 1);
        resetExport();
    }

    void removeCycle(CycleFragment cycle) {
        int index = cycles.indexOf(cycle);
        // A cycle not in the list, e.g. one removed twice, is ignored.
        if (index < 0) return;
        cycles.remove(index);
        getSupportFragmentManager().beginTransaction().remove(cycle).commitNow();
        // The same index removes its frame, since the list and cycleHolder share one order.
        cycleHolder.removeViewAt(index);
        renumberCycles();
        resetExport();
    }

    int indexOfCycle(CycleFragment cycle) {
        return cycles.indexOf(cycle);
    }

    /** The arrangement changed: the render is stale. */
    void resetExport() {
        rendered = false;
        stopPlayer();
        updateExportButton();
    }

    void updateExportButton() {
        exportButton.setEnabled(rendered && exportIdle);
        // Labels: Render without a fresh render, Stop while previewing, Play otherwise.
        renderButton.setText(!rendered ? "Render" : player != null ? "Stop" : "Play");
    }

    /** Cycle length in frames: n bars, or 1/n of the master loop. */
    private int cycleLength(CycleFragment cycle) {
        // Example: masterLength 352800 with 2 bars selected gives 176400 frames from a master
        // loop; without one, barLength 88200 times 2 also gives 176400.
        return withMasterLoop ? masterLength / cycle.getSelectedBarCount() : barLength * cycle.getSelectedBarCount();
    }

    /** Reads count floats (native order) from in, each multiplied by gain, into a direct buffer. */
    private static ByteBuffer readLevels(FileChannel in, long position, int count, float gain) throws IOException {
        // allocateDirect zero-fills, so floats beyond the end of the file stay 0.
        ByteBuffer buffer = ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder());
        while (buffer.hasRemaining() && in.read(buffer, position + buffer.position()) > 0) ;
        buffer.rewind();
        FloatBuffer floats = buffer.asFloatBuffer();
        // Gain is applied in place through a float view; the byte buffer is what newMixdownLoop
        // takes.
        for (int i = 0; i < count; i++) floats.put(i, floats.get(i) * gain);
        return buffer;
    }

    /**
     * Runs off the UI thread: mixes every cycle in order (each from its loops' start) into the
     * render file as 16-bit stereo PCM.
     */
    boolean render() {
        try {
            // Level data per track, pre-scaled by the track's gain; loop length in frames.
            ByteBuffer[] levels = new ByteBuffer[settings.length];
            int[] lengths = new int[settings.length];
            if (withMasterLoop) {
                FileChannel in = new FileInputStream(new File(LauncherActivity.importDir, savedLoop.secondaryFile)).getChannel();
                // The master loop spans masterLength / bars frames of the imported file, scaled by
                // its rightVolume.
                lengths[0] = masterLength / savedLoop.bars;
                levels[0] = readLevels(in, 0, lengths[0], settings[0].rightVolume);
                in.close();
            }
            FileChannel in = new FileInputStream(new File(LauncherActivity.dataDir, savedLoop.audioFile)).getChannel();
            for (int i = 1, k = 0; i < settings.length; i++) {
                if (!holdsAudio[i]) continue;
                // k counts stored tracks only; the long cast keeps the byte offset from
                // overflowing int, e.g. the third stored track of 220500 frames starts at 2 *
                // 220500 * 4 = 1764000 bytes.
                levels[i] = readLevels(in, (long) k++ * masterLength * 4, masterLength, settings[i].rightVolume);
                // trackId is the track's bar count, at least 1.
                int bars = Math.max(1, settings[i].trackId);
                // Loop length is 1/bars of the master with an imported loop, or bars times
                // barLength without one, never more than masterLength; example, barLength 88200
                // and 2 bars give 176400.
                lengths[i] = Math.min(masterLength, withMasterLoop ? masterLength / bars : barLength * bars);
            }
            in.close();

            JNIBridge bridge = new JNIBridge();
            // The accumulator holds 8 bytes per frame, the target 4 bytes per frame of 16-bit
            // stereo.
            ByteBuffer accumulator = ByteBuffer.allocateDirect(CHUNK * 8).order(ByteOrder.nativeOrder());
            ByteBuffer target = ByteBuffer.allocateDirect(CHUNK * 4).order(ByteOrder.nativeOrder());
            FileChannel out = new FileOutputStream(renderFile).getChannel();
            try {
                for (CycleFragment cycle : cycles) {
                    int length = cycleLength(cycle);
                    // A 0 handle means the stream could not be opened, and the whole render fails.
                    long mixdown = bridge.openMixdownStream(length, 1);
                    if (mixdown == 0) return false;
                    try {
                        // Only the tracks a cycle has selected are added; each starts from sample
                        // 0 at the cycle's start.
                        for (Object index : cycle.getSelectedIndices()) {
                            int i = (Short) index;
                            // Pan is in degrees -45..45; the mixdown takes -1..1 with the same law.
                            if (bridge.newMixdownLoop(levels[i], 0, settings[i].pan / 45f, 0, lengths[i], 1) == 0)
                                return false;
                        }
                        // Chunks of CHUNK frames; example, length 10000 renders 4096, 4096 and
                        // 1808.
                        for (int start = 0; start < length; start += CHUNK) {
                            int frames = Math.min(CHUNK, length - start);
                            bridge.renderCycle(mixdown, accumulator, target, start, frames, frames);
                            // limit covers just this chunk's frames, 4 bytes each; clear
                            // afterwards restores the full capacity for the next chunk.
                            target.limit(frames * 4).position(0);
                            while (target.hasRemaining()) out.write(target);
                            target.clear();
                        }
                    } finally {
                        // Released in finally, so an early return false for a failed loop still
                        // frees the stream.
                        bridge.releaseMixdown(mixdown);
                    }
                }
            } finally {
                out.close();
            }
            // rendered becomes true only after every cycle was written and the file closed.
            rendered = true;
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e("mixdown", e.toString(), e);
            return false;
        }
    }

    /** Plays the render file once through AudioTrack, until it ends or stopPlayer is called. */
    void startPlayer() {
        // Any earlier preview is told to stop first.
        stopPlayer();
        player = new Thread() {
            @Override
            public void run() {
                // At least CHUNK * 4 bytes, the size of one read from the file.
                int bufferSize = Math.max(CHUNK * 4, AudioTrack.getMinBufferSize(sampleRate,
                        AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT));
                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
                byte[] chunk = new byte[CHUNK * 4];
                try {
                    InputStream in = new FileInputStream(renderFile);
                    track.play();
                    int read;
                    while (player == this && (read = in.read(chunk)) > 0) track.write(chunk, 0, read);
                    in.close();
                } catch (IOException e) {
                    Log.e("mixdown-play", e.toString(), e);
                }
                track.stop();
                track.release();
                final Thread self = this;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the current player clears the field, so a finished old thread
                        // cannot clear a newer preview.
                        if (player == self) {
                            player = null;
                            updateExportButton();
                        }
                    }
                });
            }
        };
        player.start();
    }

    private void stopPlayer() {
        // Only clears the field; the playing thread sees the change at its next chunk, then stops
        // and releases its track itself.
        player = null;
    }

    void startExport() {
        exportIdle = false;
        progressBar.setVisibility(View.VISIBLE);
        actionInfo.setText("Exporting " + exportFormats[exportMode] + "...");
        updateExportButton();
        // Mode 0 runs MixdownWriteTask, every other mode SaveMixdownTask.
        if (exportMode == 0) new MixdownWriteTask(this).execute();
        else new SaveMixdownTask(this).execute();
    }

    /** File name for an export: the loop's name without path characters. */
    private File exportTarget(String extension) {
        exportDir.mkdirs();
        // Backslash, slash, colon, star, question mark, quote, angle brackets and bar become
        // underscores; example, Beat 1/2 gives Beat 1_2.wav. An existing file of that name is
        // overwritten.
        return new File(exportDir, savedLoop.name.replaceAll("[\\\\/:*?\"<>|]", "_") + extension);
    }

    boolean exportToWav() {
        exportFile = exportTarget(".wav");
        try {
            InputStream in = new FileInputStream(renderFile);
            OutputStream out = new BufferedOutputStream(new FileOutputStream(exportFile));
            try {
                // Header for PCM format 1, 2 channels and 16 bits, with the raw render file's byte
                // length as data size; the bytes are then copied unchanged.
                new WavHeaderWriter((short) 1, (short) 2, sampleRate, (short) 16, (int) renderFile.length()).writeHeader(out);
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            } finally {
                in.close();
                out.close();
            }
            return true;
        } catch (IOException e) {
            Log.e("mixdown-wav", e.toString(), e);
            return false;
        }
    }

    boolean encodeToOgg() {
        exportFile = exportTarget(".ogg");
        Jvorbis_info info = new Jvorbis_info();
        Jvorbis_comment comment = new Jvorbis_comment();
        Jvorbis_dsp_state dsp = new Jvorbis_dsp_state();
        Jvorbis_block block = new Jvorbis_block();
        Jogg_stream_state stream = new Jogg_stream_state();
        Jogg_page page = new Jogg_page();
        Jogg_packet packet = new Jogg_packet();
        info.vorbis_info_init();
        try {
            // Stereo VBR at quality 0.4; a non-zero result aborts, with the finally block still
            // clearing the structures.
            if (info.vorbis_encode_init_vbr(2, sampleRate, 0.4f) != 0) return false;
            comment.vorbis_comment_init();
            dsp.vorbis_analysis_init(info);
            dsp.vorbis_block_init(block);
            // A random serial number for the Ogg stream.
            stream.ogg_stream_init(new Random().nextInt());
            Jogg_packet header = new Jogg_packet(), commentHeader = new Jogg_packet(), codeHeader = new Jogg_packet();
            dsp.vorbis_analysis_headerout(comment, header, commentHeader, codeHeader);
            stream.ogg_stream_packetin(header);
            stream.ogg_stream_packetin(commentHeader);
            stream.ogg_stream_packetin(codeHeader);

            InputStream in = new FileInputStream(renderFile);
            OutputStream out = new BufferedOutputStream(new FileOutputStream(exportFile));
            try {
                while (stream.ogg_stream_flush(page) != 0) writePage(out, page);
                byte[] chunk = new byte[CHUNK * 4];
                ByteBuffer samples = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder());
                boolean end = false;
                while (!end) {
                    // A read of -1 at end of file counts as 0 frames; 4 bytes make one frame.
                    int frames = Math.max(0, in.read(chunk)) / 4;
                    if (frames == 0) {
                        // Marks the end of the stream.
                        dsp.vorbis_analysis_wrote(0);
                    } else {
                        Jvorbis_pcm pcm = dsp.vorbis_analysis_buffer(frames);
                        for (int i = 0; i < frames; i++) {
                            // Left is at byte i*4, right at i*4+2; dividing by 32768 maps 16-bit
                            // samples to -1..1.
                            pcm.pcm[0][pcm.pcmret + i] = samples.getShort(i * 4) / 32768f;
                            pcm.pcm[1][pcm.pcmret + i] = samples.getShort(i * 4 + 2) / 32768f;
                        }
                        dsp.vorbis_analysis_wrote(frames);
                    }
                    // Every full block is analysed, and its packets are paged out as they become
                    // ready.
                    while (dsp.vorbis_analysis_blockout(block)) {
                        block.vorbis_analysis(null);
                        block.vorbis_bitrate_addblock();
                        while (dsp.vorbis_bitrate_flushpacket(packet)) {
                            stream.ogg_stream_packetin(packet);
                            // Writing stops at the end-of-stream page, which also ends the outer
                            // loop.
                            while (!end && stream.ogg_stream_pageout(page) != 0) {
                                writePage(out, page);
                                end = page.ogg_page_eos();
                            }
                        }
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e("mixdown-ogg", e.toString(), e);
            return false;
        } finally {
            // Cleared in reverse order of initialisation, on success, failure and early return.
            stream.ogg_stream_clear();
            block.vorbis_block_clear();
            dsp.vorbis_dsp_clear();
            comment.vorbis_comment_clear();
            info.vorbis_info_clear();
        }
    }

    private static void writePage(OutputStream out, Jogg_page page) throws IOException {
        // An Ogg page is its header bytes followed by its body bytes, each taken from an offset in
        // a backing array.
        out.write(page.header_base, page.header, page.header_len);
        out.write(page.body_base, page.body, page.body_len);
    }

    void finishExport() {
        // Ends the export job: allows a new one, hides the progress bar and reports the saved
        // path.
        exportIdle = true;
        hideControls();
        showMessageDialog("Export", "Saved to " + exportFile.getAbsolutePath(), R.drawable.ic_action_collection, this, false, 0, "OK", null);
    }

    void hideControls() {
        progressBar.setVisibility(View.GONE);
        actionInfo.setText("");
        updateExportButton();
    }

    void showMessageDialog(String title, String message, int iconResId, DialogCallback listener, boolean showCancel, int requestCode, String positiveText, Object payload) {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.configure(title, message, iconResId, listener, showCancel, requestCode, positiveText, payload);
        dialog.show(getSupportFragmentManager(), "message");
    }

    @Override
    public void onPositive(int requestCode, Object target) {}

    @Override
    public void onNegative(int requestCode, Object target) {}
}
