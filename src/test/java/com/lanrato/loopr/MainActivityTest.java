/*
 * Runs the deck, MainActivity, on the engine's loopback device: recording a layer, saving and
 * loading it back from the launcher, undoing and cancelling takes, muting, importing a loop and
 * using the menus. Tests share the main looper and real time, since the device plays and records
 * in real time. waitFor polls a condition every 20 ms while idling the looper and drawing the
 * track views, and tap waits out the double-tap timeout before each touch. Every deck opened
 * through open is kept in decks so tearDown can stop and destroy any that are still alive, and
 * each test starts with a fresh PatchDatabase singleton.
 */
package com.lanrato.loopr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The deck opened from the launcher, recording on the engine's stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<LauncherActivity> launcher;
    private final List<ActivityController<MainActivity>> decks = new ArrayList<>();
    /**
     * One shared 400 by 400 off-screen canvas that waitFor draws the track views into.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));

    @Before
    public void setUp() throws Exception {
        Field instance = PatchDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
    }

    /** Stops every deck's stream and releases its engine. */
    @After
    public void tearDown() {
        for (ActivityController<MainActivity> deck : decks) {
            // Decks the test has already destroyed are skipped, since destroying them twice is not
            // allowed.
            if (!deck.get().isDestroyed()) deck.pause().stop().destroy();
        }
    }

    /**
     * Builds the deck from an intent and idles once so layout runs; audioBridge is only set once
     * every LoopView has a size, which the assertion checks.
     */
    private ActivityController<MainActivity> open(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        decks.add(controller);
        idle();
        assertNotNull("every LoopView got its size", controller.get().audioBridge);
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and draws the tracks (as frames would) until done, 20 s at most. */
    private void waitFor(MainActivity activity, Callable<Boolean> done) throws Exception {
        // 20 s of wall-clock time, since the loopback device works in real time and does not
        // follow Robolectric's clock.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
            // Starts at 1, so the master view at index 0 is never drawn here.
            for (int i = 1; i < activity.loopViews.length; i++) activity.loopViews[i].draw(canvas);
        }
    }

    /** A tap on the left (side -1) or right (side 1) icon of a loop view, past the double-tap timeout. */
    private static void tap(LoopView view, float side) {
        // Letting the double-tap timeout pass first keeps two taps in a row from being read as one
        // double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
        // The icons sit 0.35 of the diameter either side of the centre, so side -1 hits the left
        // one and side 1 the right one.
        float x = view.outerRect.centerX() + side * view.diameter * 0.35f, y = view.outerRect.centerY();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * levelBuffer holds one 4-byte float per sample, so sample n sits at byte n * 4.
     */
    private static float[] window(LoopView view, int offset, int length) {
        float[] values = new float[length];
        for (int i = 0; i < length; i++) values[i] = view.levelBuffer.getFloat((offset + i) * 4);
        return values;
    }

    @Test
    public void recordsSavesAndLoadsBack() throws Exception {
        // A new session of 1 bar, 2 beats at 180 BPM, which keeps the loop short so a take ends
        // quickly.
        Intent intent = new Intent(launcher.get(), MainActivity.class).putExtra("dbid", -1L)
                .putExtra("bars", 1).putExtra("beats", 2).putExtra("bpm", 180);
        ActivityController<MainActivity> controller = open(intent);
        final MainActivity deck = controller.get();
        final LoopView master = deck.loopViews[0], track = deck.loopViews[1];
        assertTrue(master.isTrackOne);
        // A fresh track's volume buffer starts at -1.
        assertEquals(-1f, track.volumeBuffer.getFloat(0), 0f);

        tap(master, 1);
        assertTrue(deck.playing);
        tap(track, 1);
        // Right after the tap the engine may still be waiting for the loop start (state 1) or
        // already recording (state 2).
        assertTrue("armed or recording", track.stateBuffer.getInt(0) == 1 || track.stateBuffer.getInt(0) == 2);
        assertSame(track, deck.selectedLoop);
        waitFor(deck, () -> track.entries.size() == 1);
        // After the take the track is in state 3 and is no longer selected.
        assertEquals(3, track.state);
        assertNull(deck.selectedLoop);
        File snapshot = new File(deck.getFilesDir(), track.entries.get(0).fileName);
        // The snapshot for undo holds the whole level buffer, byte for byte.
        assertEquals(track.levelBuffer.capacity(), snapshot.length());
        // The recording is read from the bridge's current offset for one master loop's length, so
        // the comparison after reloading uses the same span.
        int offset = deck.audioBridge.offsetBuffer.getInt(0), length = (int) master.sampleCount;
        float[] recorded = window(track, offset, length);
        float peak = 0;
        for (float value : recorded) peak = Math.max(peak, Math.abs(value));
        assertTrue("the loopback's clicks were recorded: " + peak, peak > 0.1f);
        assertTrue(track.baseVolumeBuffer.getFloat(0) > 0.1f);
        track.setPan(-20);
        track.setReverbPercent(30);

        // Save: an empty name does nothing, storage not mounted is an error, then a real save
        deck.findViewById(R.id.save_btn).performClick();
        idle();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The name is still empty here, so even with storage mounted the save does nothing, and no
        // error fragment is shown.
        deck.findViewById(R.id.start_save_btn).performClick();
        idle();
        assertNull(deck.getSupportFragmentManager().findFragmentByTag("error"));
        ((EditText) deck.findViewById(R.id.edit_text)).setText("first take");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        deck.findViewById(R.id.start_save_btn).performClick();
        idle();
        // With a name but no mounted storage the save stops with the error fragment, and the
        // session keeps id -1, meaning unsaved.
        assertNotNull(deck.getSupportFragmentManager().findFragmentByTag("error"));
        assertEquals(-1, deck.session.id);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        deck.findViewById(R.id.start_save_btn).performClick();
        waitFor(deck, () -> deck.session.id >= 0);
        assertNull(deck.findViewById(R.id.edit_text));
        // Only the recorded track is written: one 4-byte float per master sample, so length * 4
        // bytes.
        assertEquals(length * 4, new File(LauncherActivity.dataDir, deck.session.audioFile).length());
        float volume = track.baseVolumeBuffer.getFloat(0);
        controller.pause().stop().destroy();
        assertFalse(deck.playing);

        // Load it from the launcher's list
        launcher.pause().resume();
        launcher.get().openPatch(0);
        // openPatch(0) opens the first row of the list, which the launcher re-read on resume, and
        // the deck is built from the intent it started.
        final MainActivity loaded = open(shadowOf(launcher.get()).getNextStartedActivity()).get();
        final LoopView back = loaded.loopViews[1];
        waitFor(loaded, () -> back.entries.size() == 1);
        assertEquals(3, back.stateBuffer.getInt(0));
        assertEquals(0, loaded.loopViews[2].stateBuffer.getInt(0));
        // The loaded samples must equal the recorded ones exactly, read at the loaded deck's own
        // offset.
        assertArrayEquals(recorded, window(back, loaded.audioBridge.offsetBuffer.getInt(0), length), 0f);
        assertEquals(volume, back.baseVolumeBuffer.getFloat(0), 0f);
        assertEquals(1f, back.gainBuffer.getFloat(0), 0f);
        assertEquals(1, back.barCount);
        assertEquals(-20, back.getPan());
        assertEquals(30, back.getReverbPercent());
        tap(loaded.loopViews[0], 1);
        final int start = loaded.loopViews[0].positionBuffer.getInt(0);
        // Playback is running once the master's position has moved away from where it was just
        // after the tap.
        waitFor(loaded, () -> loaded.loopViews[0].positionBuffer.getInt(0) != start);

        // A second layer, undone in the loop menu; a cancelled take restores the last layer
        final int at = loaded.audioBridge.offsetBuffer.getInt(0);
        tap(back, 1);
        waitFor(loaded, () -> back.entries.size() == 2);
        // The second take changes the samples, so this window no longer equals the first
        // recording.
        assertFalse(Arrays.equals(recorded, window(back, at, length)));
        loaded.showLoopMenu(back);
        idle();
        loaded.findViewById(R.id.undo_btn).performClick();
        // Undo drops the second entry and puts the first take's samples back.
        waitFor(loaded, () -> back.entries.size() == 1 && Arrays.equals(recorded, window(back, at, length)));
        idle();
        assertNull(loaded.findViewById(R.id.undo_btn));
        tap(back, 1);
        // Arm again and wait until the take is actually recording (state 2) before the second tap
        // cancels it.
        waitFor(loaded, () -> back.state == 2);
        tap(back, 1);
        // The cancelled take leaves the track in state 3 with the first take's samples and still
        // one entry.
        waitFor(loaded, () -> back.stateBuffer.getInt(0) == 3 && Arrays.equals(recorded, window(back, at, length)));
        assertEquals(1, back.entries.size());
        assertNull(loaded.selectedLoop);

        // Mute: the left icon sets the track's flag
        tap(back, -1);
        assertTrue(back.isMuted());
    }

    @Test
    public void importedLoopPlaysAsMasterLoop() throws Exception {
        // One second of silence at 44100 samples per second in native byte order, with a single
        // 0.5 sample at index 100 as a marker.
        java.nio.ByteBuffer floats = java.nio.ByteBuffer.allocate(44100 * 4).order(java.nio.ByteOrder.nativeOrder());
        floats.putFloat(100 * 4, 0.5f);
        java.nio.file.Files.write(new File(LauncherActivity.importDir, "loop.temp").toPath(), floats.array());
        MainActivity deck = open(new Intent(launcher.get(), MainActivity.class).putExtra("dbid", -2L)
                .putExtra("loopfile", "loop.temp").putExtra("repeats", 2)).get();
        LoopView master = deck.loopViews[0];
        assertEquals(88200, (int) master.sampleCount);
        // 2 × 44100 = 88200 samples, and the marker reappears in the second copy at 44100 + 100.
        assertEquals(0.5f, master.levelBuffer.getFloat((44100 + 100) * 4), 0f);
        deck.play();
        waitFor(deck, () -> master.positionBuffer.getInt(0) > 0);
        deck.showLoopMenu(deck.loopViews[1]);
        idle();
        // The bar choices offered for track 1 over the imported master are 1, 2, 4 and 8.
        assertArrayEquals(new int[] {1, 2, 4, 8}, deck.getSupportFragmentManager().findFragmentById(R.id.bottom_menu)
                .getArguments().getIntArray("SELECTABLE_BARS"));
    }

    @Test
    public void menusAndHelp() throws Exception {
        // The events list is static, so it is cleared to keep earlier tests' events out of this
        // one.
        FlurryAgent.events.clear();
        MainActivity deck = open(new Intent(launcher.get(), MainActivity.class).putExtra("dbid", -1L)
                .putExtra("bars", 4).putExtra("beats", 4).putExtra("bpm", 120)).get();

        // The ads stand-in has no network: the listener logs it, and a no-fill asks once more, with the listener.
        assertEquals(Arrays.asList("Ad_Network_Error"), FlurryAgent.events);
        InterstitialAd first = deck.interstitialAd;
        // A no-fill failure loads a new ad object and logs one more event, so the list grows to
        // two.
        new InterstitialAdListener(deck).onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        assertNotSame(first, deck.interstitialAd);
        assertEquals(2, FlurryAgent.events.size());

        // The master menu nudges the latency by 1 ms in samples
        deck.showLoopMenu(deck.loopViews[0]);
        idle();
        deck.findViewById(R.id.right_btn).performClick();
        // One click on the right button moves the offset by one millisecond of samples, sampleRate
        // / 1000 truncated, from playbackOffset; at 44100 Hz that is 44.
        assertEquals(deck.playbackOffset + (int) (deck.audioBridge.sampleRate / 1000), deck.audioBridge.offsetBuffer.getInt(0));
        deck.findViewById(R.id.close_btn).performClick();
        idle();
        // Closing the menu removes its views, so ms_text is gone until the menu is shown again.
        assertNull(deck.findViewById(R.id.ms_text));
        deck.latency = -25;
        deck.showLoopMenu(deck.loopViews[0]);
        idle();
        // The latency field is shown as whole milliseconds with its sign.
        assertEquals("-25 ms", ((TextView) deck.findViewById(R.id.ms_text)).getText().toString());

        // A click session offers the bar counts up to its own
        deck.showLoopMenu(deck.loopViews[2]);
        idle();
        // In a 4-bar session the choices stop at 4: 1, 2 and 4.
        assertArrayEquals(new int[] {1, 2, 4}, deck.getSupportFragmentManager().findFragmentById(R.id.bottom_menu)
                .getArguments().getIntArray("SELECTABLE_BARS"));

        deck.findViewById(R.id.fx_btn).performClick();
        idle();
        assertTrue(deck.getSupportFragmentManager().findFragmentById(R.id.bottom_menu) instanceof EffectsFragment);
        // The effects fragment replaces the loop menu in the bottom slot, so the menu's pan seek
        // bar is gone.
        assertNull(deck.findViewById(R.id.pan_seek));

        RelativeLayout root = (RelativeLayout) deck.findViewById(R.id.root);
        int children = root.getChildCount();
        deck.findViewById(R.id.help_btn).performClick();
        // The help view is added as the last child of the root layout.
        View help = root.getChildAt(children);
        assertTrue(help instanceof HelpView);
        long t = SystemClock.uptimeMillis();
        help.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Any touch on the help view removes it, leaving the child count as it was before.
        assertEquals(children, root.getChildCount());
    }
}
