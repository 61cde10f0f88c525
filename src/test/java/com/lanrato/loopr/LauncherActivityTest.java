/*
 * Drives the launcher screen: its saved-loop list, its knobs for bars, beats and BPM, deletion,
 * the buttons that open the deck and the export screen, and the database's upgrade of older
 * tables. Every test starts from a fresh PatchDatabase singleton, cleared by reflection, so rows
 * saved in one test never show up in another. Loops are saved straight into the database together
 * with a 2048-byte audio file in LauncherActivity.dataDir. The list is refreshed by a pause and
 * resume of the launcher, and rows exist only after the ListView has been measured and laid out by
 * hand.
 */
package com.lanrato.loopr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private ActivityController<LauncherActivity> controller;
    private LauncherActivity activity;

    @Before
    public void setUp() throws Exception {
        // getInstance caches its object in the static field instance; nulling it forces the next
        // call to open the database again for this test's application.
        Field instance = PatchDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Saves a loop of 4 bars, 3 beats and 100 BPM with an audio file of 2048 zero bytes, which the
     * list reports as 2 KB, and returns the loop so tests can use the id the save gives it.
     */
    private SavedLoop saveLoop(String name) throws Exception {
        SavedLoop loop = new SavedLoop(4, 3, 100);
        loop.name = name;
        loop.audioFile = name + ".dat";
        try (FileOutputStream out = new FileOutputStream(new File(LauncherActivity.dataDir, loop.audioFile))) {
            out.write(new byte[2048]);
        }
        PatchDatabase.getInstance(activity).savePatch(loop, false);
        return loop;
    }

    /**
     * The ListView has no children until it is laid out, so it is measured and laid out at an
     * exact 1080 by 1920 before a row is fetched; calling this again after a click rebuilds the
     * rows with their new state.
     */
    private View row(int position) {
        ListView list = (ListView) activity.findViewById(R.id.loop_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    @Test
    public void listsSavedLoopsAndSelectsARow() throws Exception {
        saveLoop("groove");
        // The list is only read when the launcher resumes, so the newly saved loop appears only
        // after this pause and resume.
        controller.pause().resume();
        View row = row(0);
        assertEquals("groove", ((TextView) row.findViewById(R.id.name_view)).getText().toString());
        // Size comes from the audio file: 2048 bytes / 1024 = 2 KB.
        assertEquals("4 Bars | 3 Beats | 100 BPM | 2 KB", ((TextView) row.findViewById(R.id.info_view)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.load_btn).getVisibility());
        ListView list = (ListView) activity.findViewById(R.id.loop_list);
        // Selecting a row is what reveals its load button, which starts out gone.
        list.performItemClick(row, 0, 0);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.load_btn).getVisibility());
    }

    /**
     * A down and an up at the same point 10 ms apart, which the knob view takes as a single tap.
     */
    private void tap(CreateView view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void knobsStepAndCreateOpensANewDeck() {
        CreateView knobs = (CreateView) activity.findViewById(R.id.create_view);
        Button create = (Button) activity.findViewById(R.id.create_btn);
        // 5 pixels inside the top or bottom edge of the first knob; the tests expect the top half
        // to step a value up and the bottom half to step it down, and all three knobs share these
        // heights.
        float upper = knobs.knobRects[0].top + 5, lower = knobs.knobRects[0].bottom - 5;
        tap(knobs, knobs.knobRects[0].centerX(), upper);
        tap(knobs, knobs.knobRects[1].centerX(), lower);
        tap(knobs, knobs.knobRects[2].centerX(), upper);
        assertEquals(8, knobs.getBars());
        assertEquals(3, knobs.getBeats());
        assertEquals(121, knobs.getBpm());
        create.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // A dbid of -1 asks the deck for a new, unsaved session with the chosen bars, beats and
        // BPM.
        assertEquals(-1L, intent.getLongExtra("dbid", 0));
        assertEquals(8, intent.getIntExtra("bars", 0));
        assertEquals(3, intent.getIntExtra("beats", 0));
        assertEquals(121, intent.getIntExtra("bpm", 0));
    }

    /**
     * Holds a knob for the given time while the main looper runs its timers, so the knob's repeat
     * steps fire before the up event ends the press.
     */
    private void hold(CreateView knobs, int knob, boolean upper, long millis) {
        long t = SystemClock.uptimeMillis();
        float y = upper ? knobs.knobRects[knob].top + 5 : knobs.knobRects[knob].bottom - 5;
        knobs.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, knobs.knobRects[knob].centerX(), y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        knobs.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void longPressRepeatsUntilTheCreateButtonIsDisabled() {
        CreateView knobs = (CreateView) activity.findViewById(R.id.create_view);
        // Two seconds of repeats on the upper halves take bars to 32 and beats to 9, the values
        // this test expects to be where the two knobs stop.
        hold(knobs, 0, true, 2000);
        hold(knobs, 1, true, 2000);
        assertEquals(32, knobs.getBars());
        assertEquals(9, knobs.getBeats());
        assertTrue(activity.findViewById(R.id.create_btn).isEnabled());
        // Six seconds held low on the BPM knob drop it below 90, and at that value the launcher
        // turns the create button off.
        hold(knobs, 2, false, 6000);
        assertTrue(knobs.getBpm() < 90);
        assertFalse(activity.findViewById(R.id.create_btn).isEnabled());
    }

    @Test
    public void deleteAsksThenRemovesRowAndFiles() throws Exception {
        SavedLoop loop = saveLoop("gone");
        controller.pause().resume();
        // confirmDelete only shows the dialog; nothing is removed until its positive button is
        // pressed.
        activity.confirmDelete(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog outlives a rotation, and its button still reaches the launcher.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both the list query and a lookup by id must find nothing, and the audio file must be
        // gone as well.
        assertEquals(0, PatchDatabase.getInstance(activity).loadAllPatches().size());
        assertNull(PatchDatabase.getInstance(activity).loadPatch(loop.id));
        assertFalse(new File(LauncherActivity.dataDir, loop.audioFile).exists());
        assertEquals(0, ((ListView) activity.findViewById(R.id.loop_list)).getAdapter().getCount());
    }

    @Test
    public void exportAndLoadButtonsOpenTheirScreens() throws Exception {
        SavedLoop loop = saveLoop("out");
        controller.pause().resume();
        // Selecting row 0 makes its load and export buttons reachable for the clicks below.
        activity.findViewById(R.id.loop_list);
        ((ListView) activity.findViewById(R.id.loop_list)).performItemClick(row(0), 0, 0);
        row(0).findViewById(R.id.export_btn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MixdownActivity.class.getName(), intent.getComponent().getClassName());
        // Both screens are given the saved row's database id under the same dbid extra.
        assertEquals(loop.id, intent.getLongExtra("dbid", 0));
        row(0).findViewById(R.id.load_btn).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(loop.id, intent.getLongExtra("dbid", 0));
    }

    /**
     * Writes an old-style patches table by hand, once without and once with the masterloop column,
     * stamps it with user version 1 or 2, and lets PatchDatabase open it so its upgrade path runs.
     */
    @Test
    public void databaseUpgradesFromVersionsOneAndTwo() {
        for (int version = 1; version <= 2; version++) {
            Field instance;
            File path = RuntimeEnvironment.getApplication().getDatabasePath("loopr_data");
            path.getParentFile().mkdirs();
            // Deleting first means each pass starts from a file holding only the old table, not
            // the result of the previous upgrade.
            path.delete();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
            db.execSQL("CREATE TABLE patches(id INTEGER PRIMARY KEY,name TEXT, bpm INTEGER, bars INTEGER, beats INTEGER, loops TEXT, file TEXT"
                    + (version == 2 ? ", masterloop TEXT)" : ")"));
            db.execSQL("INSERT INTO patches(name, bpm, bars, beats, loops, file) VALUES ('old', 90, 2, 4, '[]', 'old.dat')");
            db.setVersion(version);
            db.close();
            // The singleton must be cleared after the file is rewritten, or getInstance would hand
            // back the handle already opened on the previous file.
            try {
                instance = PatchDatabase.class.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            ArrayList all = PatchDatabase.getInstance(activity).loadAllPatches();
            assertEquals(1, all.size());
            SavedLoop old = (SavedLoop) all.get(0);
            assertEquals("old", old.name);
            // Fields added after those versions come back empty: no secondary file and version 0.
            assertNull(old.secondaryFile);
            assertEquals(0, old.version);
        }
    }
}
