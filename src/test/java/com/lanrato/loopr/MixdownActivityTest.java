/*
 * Saves a loop with known sample values, opens the mixdown screen from the launcher, arranges
 * cycles of tracks, renders them and exports WAV and Ogg files, checking every rendered sample
 * against a value computed here. setUp writes the audio file and track settings in the layout the
 * deck would save, with each track two bars of 44100 samples, and runs AsyncTasks inline so a
 * render or export is complete once the looper has idled. The arrangement is one bar of track 2
 * followed by two bars of tracks 2 and 3. Changing a cycle after a render clears it and turns
 * export off again until the next render.
 */
package com.lanrato.loopr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/** A loop saved with known samples, arranged, rendered and exported from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class MixdownActivityTest {
    /**
     * One bar is 44100 samples; the master loop, and so every saved track, is 2 bars, or 88200
     * samples.
     */
    private static final int BAR = 44100, MASTER = 2 * BAR;
    private MixdownActivity activity;

    // Track 2: 1 bar, gain 0.5, centre; the second bar of its saved span is never heard.
    private static float track2(int j) { return j < BAR ? ((j % 50) - 25) / 50f : 0.9f; }
    // Track 3: 2 bars, gain 1, panned hard right.
    private static float track3(int j) { return (j / 100) % 2 == 0 ? 0.3f : -0.3f; }

    /**
     * The first argument goes into trackId; the entries below pass 1 for the one-bar track 2 and 2
     * for the two-bar tracks.
     */
    private static TrackSettings track(int bars, float volume, float left, float right, int pan) {
        TrackSettings t = new TrackSettings();
        t.trackId = bars;
        t.volume = volume;
        t.leftVolume = left;
        t.rightVolume = right;
        t.pan = pan;
        return t;
    }

    @Before
    public void setUp() throws Exception {
        // Runs every paused AsyncTask on the calling thread, so render and export finish before
        // click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Field instance = PatchDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        // As SaveWriterThread writes it: the non-empty tracks back to back, MASTER floats each.
        SavedLoop loop = new SavedLoop(2, 4, 120);
        loop.name = "song";
        loop.audioFile = "song.dat";
        // Two tracks of MASTER floats at 4 bytes each, in native byte order.
        ByteBuffer audio = ByteBuffer.allocate(2 * MASTER * 4).order(ByteOrder.nativeOrder());
        for (int j = 0; j < MASTER; j++) audio.putFloat(track2(j));
        for (int j = 0; j < MASTER; j++) audio.putFloat(track3(j));
        try (FileOutputStream out = new FileOutputStream(new File(LauncherActivity.dataDir, loop.audioFile))) {
            out.write(audio.array());
        }
        // As SaveFragment writes it; track 4 is empty.
        TrackSettings[] settings = {track(2, 1, -1, 1, 0), track(1, 0.8f, 0.4f, 0.5f, 0),
                track(2, 0.6f, -1, 1, 45), track(2, 0, 0, 0, 0)};
        // Passing only the static modifier flag makes Gson skip static fields but keep transient
        // ones, which its default would leave out.
        loop.settingsJson = new com.google.gson.GsonBuilder().excludeFieldsWithModifiers(8).create().toJson(settings);
        PatchDatabase.getInstance(launcher).savePatch(loop, false);

        // onResume re-reads the list so the loop just saved is row 0 for openMixdown.
        launcher.onResume();
        launcher.openMixdown(0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(loop.id, intent.getLongExtra("dbid", 0));
        activity = Robolectric.buildActivity(MixdownActivity.class, intent).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View cycle(int index) {
        return ((ViewGroup) activity.findViewById(R.id.cycle_holder)).getChildAt(index);
    }

    private View loopButton(int cycle, int loop) {
        return ((ViewGroup) cycle(cycle).findViewById(R.id.btn_holder)).getChildAt(loop);
    }

    private String label(int cycle) {
        return ((TextView) cycle(cycle).findViewById(R.id.index_view)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static short pcm(float x) {
        // Scales to 16-bit PCM by 32767, rounds and clamps; for example 0.25 gives 8192 and 1.5 is
        // clamped to 32767.
        return (short) Math.max(-32768, Math.min(32767, Math.round(x * 32767f)));
    }

    /** Cycle 1: 1 bar of track 2; cycle 2: 2 bars of tracks 2 and 3. */
    private void arrange() {
        ((Spinner) cycle(0).findViewById(R.id.bar_spinner)).setSelection(0);
        // The first entry of the bar spinner is one bar; loop button 2 adds track 2 to the first
        // cycle, and adding then opens the second cycle.
        loopButton(0, 2).performClick();
        cycle(0).findViewById(R.id.add_btn).performClick();
        idle();
    }

    private void export(int mode) {
        click(R.id.export_btn);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 picks WAV and item 1 picks Ogg.
        shadowOf(dialog).clickOnItem(mode);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void rendersTheArrangedCyclesAndExportsWavAndOgg() throws Exception {
        // Click session: the master (metronome) and the empty track 4 cannot be chosen.
        assertFalse(loopButton(0, 0).isEnabled());
        assertTrue(loopButton(0, 1).isEnabled() && loopButton(0, 2).isEnabled());
        assertFalse(loopButton(0, 3).isEnabled());
        // With a single cycle the remove button is off, so the arrangement never becomes empty.
        assertFalse(cycle(0).findViewById(R.id.remove_btn).isEnabled());
        arrange();
        assertEquals("01 | ", label(0));
        assertEquals("02 | ", label(1));
        // Export stays off until a render exists.
        assertFalse(activity.findViewById(R.id.export_btn).isEnabled());

        click(R.id.render_btn);
        byte[] rendered = Files.readAllBytes(activity.renderFile.toPath());
        // Each stereo frame is two 16-bit samples, 4 bytes; 1 bar plus 2 bars gives 3 × 44100 × 4
        // bytes.
        assertEquals((BAR + 2 * BAR) * 4, rendered.length);
        ByteBuffer mix = ByteBuffer.wrap(rendered).order(ByteOrder.nativeOrder());
        // Centre pan puts cos(π/4) on each side; track 3's pan of 45 puts sin(π/2) = 1 on the
        // right and nothing on the left.
        float centre = (float) Math.cos(Math.PI / 4);
        for (int t = 0; t < 3 * BAR; t++) {
            // c is the sample's position within its cycle, and track 2 is read modulo one bar, so
            // it plays twice in the two-bar cycle and its 0.9 bar is never used.
            int c = t < BAR ? t : t - BAR;
            float left = track2(c % BAR) * 0.5f * centre, right = left;
            if (t >= BAR) right += track3(c) * (float) Math.sin(Math.PI / 2);
            // A tolerance of 1 allows for rounding differences in the 16-bit conversion.
            assertEquals("left " + t, pcm(left), mix.getShort(t * 4), 1);
            assertEquals("right " + t, pcm(right), mix.getShort(t * 4 + 2), 1);
        }
        assertTrue(activity.findViewById(R.id.export_btn).isEnabled());

        export(0);
        File wav = new File(activity.exportDir, "song.wav");
        WavInfo info = WavInfo.parse(wav.getPath(), 0);
        assertEquals(2, info.getChannels());
        assertEquals(AudioConfig.create(activity).getSampleRate(), info.getSampleRate());
        assertEquals(rendered.length, info.getDataSize());
        byte[] wavBytes = Files.readAllBytes(wav.toPath());
        // A WAV file is its 44-byte header followed by exactly the rendered bytes.
        assertArrayEquals(rendered, Arrays.copyOfRange(wavBytes, 44, wavBytes.length));
        // The confirmation message names the full path of the written file.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(wav.getAbsolutePath()));

        export(1);
        byte[] ogg = Files.readAllBytes(new File(activity.exportDir, "song.ogg").toPath());
        // Ogg pages open with the four bytes OggS; the size check only makes sure encoded audio
        // follows.
        assertEquals("OggS", new String(ogg, 0, 4, "US-ASCII"));
        assertTrue(ogg.length > 1000);
    }

    @Test
    public void changesResetTheRenderAndRemovingRenumbers() throws Exception {
        arrange();
        cycle(1).findViewById(R.id.add_btn).performClick();
        idle();
        // Adding after the second cycle gives a third, labelled 03.
        assertEquals("03 | ", label(2));
        cycle(1).findViewById(R.id.remove_btn).performClick();
        idle();
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.cycle_holder)).getChildCount());
        // Removing a cycle renumbers the ones after it, so the former third is now 02.
        assertEquals("02 | ", label(1));

        click(R.id.render_btn);
        assertTrue(activity.findViewById(R.id.export_btn).isEnabled());
        loopButton(1, 1).performClick();
        // Toggling a track in a cycle throws away the render: export turns off and the button
        // reads Render again.
        assertFalse(activity.findViewById(R.id.export_btn).isEnabled());
        assertEquals("Render", ((TextView) activity.findViewById(R.id.render_btn)).getText().toString());

        click(R.id.render_btn);
        ((Spinner) cycle(1).findViewById(R.id.bar_spinner)).setSelection(0);
        idle();
        // A new bar count in the spinner also clears the render.
        assertFalse(activity.findViewById(R.id.export_btn).isEnabled());
    }

    @Test
    public void unwritableTargetShowsError() throws Exception {
        click(R.id.render_btn);
        // The target directory lies below the render file, which is a regular file, so nothing can
        // be created there and the export fails.
        activity.exportDir = new File(activity.renderFile, "sub");
        export(0);
        assertEquals("Could not write file", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the failure export stays enabled, so the user can try again.
        assertTrue(activity.findViewById(R.id.export_btn).isEnabled());
    }
}
