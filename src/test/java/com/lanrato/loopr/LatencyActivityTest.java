/*
 * Opens the latency screen through the launcher's button and checks that a measurement on the
 * engine's loopback device stores that device's delay. A first run is started and then cut by
 * pausing and stopping the activity, so the run after restart must begin afresh rather than pick
 * up the old one. Its result is read back from the default shared preferences under the LATENCY
 * key, and the start button, relabelled Done, then closes the screen.
 */
package com.lanrato.loopr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The latency test on the engine's stand-in device, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LatencyActivityTest {
    /** The stand-in device's loopback delay in frames. */
    private static final int LOOPBACK_FRAMES = 2048; // LOOPBACK_DELAY_FRAMES in stubs/device/audio_device.h

    @Test
    public void measuresLoopbackDelayAndSavesIt() throws InterruptedException {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        launcher.findViewById(R.id.latency_btn).performClick();
        // Robolectric only records the launcher's started intent, so the latency activity is built
        // here from that intent to keep whatever extras the launcher put in it.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<LatencyActivity> controller = Robolectric.buildActivity(LatencyActivity.class, intent).setup();
        LatencyActivity a = controller.get();
        Button start = (Button) a.findViewById(R.id.start_btn);

        // leaving mid-test cuts it: its timers do not run on the closed stream; back, it runs again
        start.performClick();
        // 100 ms lets the first run begin before the pause, and the 1200 ms after the stop covers
        // the moment at which that run would otherwise have finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        controller.restart().resume();

        start.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // latencyReady must be set within 100 ms of the second click, before any real time passes
        // for the loopback.
        assertTrue(a.latencyReady);
        // the stand-in device plays and records in real time; finishTest runs 1.2 s later
        Thread.sleep(1300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));

        // The -1 default makes a missing save fail instead of matching.
        assertEquals(LOOPBACK_FRAMES, PreferenceManager.getDefaultSharedPreferences(a).getInt("LATENCY", -1));
        assertEquals("Done", start.getText().toString());
        // Once the result is in, the same button ends the activity rather than starting another
        // run.
        start.performClick();
        assertTrue(a.isFinishing());
    }
}
