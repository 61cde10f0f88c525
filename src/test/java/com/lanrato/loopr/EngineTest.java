/*
 * Drives the native engine through JNIBridge in three ways. An offline mixdown is checked against
 * PCM computed by hand. A latency stream must record its click exactly DELAY samples after playing
 * it. A full MainActivity deck records loops through the loopback and checks mute, gain, pan,
 * reverb, room size, cancel and resize. Loop state is shared with the engine through direct
 * ByteBuffers on each LoopView (state, position, level, flag, gain), which the test writes and
 * polls from its own thread. deviceThreads counts the engine's "loopr-device" threads, so start,
 * stop and release can be checked to leave none running.
 */
package com.lanrato.loopr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The native engine LoopRec through JNIBridge, on the stand-in device (loopback delay 2048). */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    /**
     * Samples between a click played and its recording; every delay assertion compares an index
     * difference against it.
     */
    private static final int DELAY = 2048;

    /**
     * Packs floats into a direct buffer in native order, 4 bytes each, for the native side;
     * callers read it back with absolute getFloat, so the buffer's final position does not matter.
     */
    private static ByteBuffer floats(float... values) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder());
        for (float v : values) buffer.putFloat(v);
        return buffer;
    }

    /**
     * Builds the expected 16-bit value: scale by 32767, round, clamp. For example, 0.125 * 0.7071
     * * 32767 rounds to 2896, and 1.5 clamps to 32767.
     */
    private static short pcm(float x) {
        return (short) Math.max(-32768, Math.min(32767, Math.round(x * 32767f)));
    }

    @Test
    public void mixdownGivesTheHandComputedPcm() {
        JNIBridge bridge = new JNIBridge();
        ByteBuffer mono = floats(9f, 0.5f, -0.25f, 0.125f);                 // offset 1, length 3
        ByteBuffer stereo = floats(0.1f, 0.2f, 0.3f, -0.4f, 9f, 9f);         // L,R frames, length 2
        long mix = bridge.openMixdownStream(4, 2);                             // 8 frames
        assertNotEquals(0, bridge.newMixdownLoop(mono, 0, 0f, 1, 3, 1));      // repeats to the end
        assertNotEquals(0, bridge.newMixdownLoop(stereo, 1, -1f, 0, 2, 2));   // once, hard left
        ByteBuffer acc = ByteBuffer.allocateDirect(10 * 8).order(ByteOrder.nativeOrder());
        ByteBuffer target = ByteBuffer.allocateDirect(10 * 4).order(ByteOrder.nativeOrder());
        // Renders 10 frames starting at timeline frame 2 into target as interleaved 16-bit L/R (4
        // bytes a frame); acc has 8 bytes a frame, room for a float L and R.
        bridge.renderCycle(mix, acc, target, 2, 10, 10);                       // timeline 2..11
        bridge.releaseMixdown(mix);
        // Equal-power pan gains: centre is cos(pi/4) = sin(pi/4) ≈ 0.7071 on both sides, and hard
        // left (-1) is cos 0 = 1 on L and sin 0 = 0 on R.
        float centre = (float) Math.cos(Math.PI / 4), left = (float) Math.cos(0), right = (float) Math.sin(0);
        for (int i = 0; i < 10; i++) {
            int t = 2 + i;
            float l = 0, r = 0;
            // The stream is 8 frames long, so t = 8..11 must come out silent. The repeating mono
            // loop reads sample 1 + t % 3, so t = 2 picks 0.125 and t = 3 picks 0.5.
            if (t < 8) {
                float m = mono.getFloat((1 + t % 3) * 4);
                l += m * centre;
                r += m * (float) Math.sin(Math.PI / 4);
                // The once-only stereo loop covers frames 0 and 1, which lie before the window
                // that starts at 2, so it adds nothing to these expectations.
                if (t < 2) { l += stereo.getFloat(8 * t) * left; r += stereo.getFloat(8 * t + 4) * right; }
            }
            assertEquals("L" + t, pcm(l), target.getShort(4 * i));
            assertEquals("R" + t, pcm(r), target.getShort(4 * i + 2));
            // Only the accumulator's left slots are checked, and after the render each must hold
            // 0.
            assertEquals(0f, acc.getFloat(8 * i), 0f);
        }
    }

    @Test
    public void latencyStreamRecordsTheClickOneLoopbackDelayLater() throws Exception {
        JNIBridge bridge = new JNIBridge((LatencyActivity) null);
        float[] click = new float[44100];
        // A 40-sample decaying click at sample 22050 that alternates +0.9 and -0.45. Its largest
        // positive value is the first sample, so peakIndex on the played buffer finds 22050.
        for (int i = 0; i < 40; i++) click[22050 + i] = (i % 2 == 0 ? 0.9f : -0.45f) * (1 - i / 40f);
        assertTrue(bridge.initLatency(click, 44100, 44100));
        assertTrue(bridge.startLatencyStream());
        Thread.sleep(1300);
        bridge.stopLatencyStream();
        // peakIndex picks the largest signed value, so both indices land on the +0.9 sample and
        // their gap is the round trip: a click at 22050 is recorded at 24098.
        int playPeak = peakIndex(bridge.clickBuffer), recPeak = peakIndex(bridge.recordBuffer);
        assertEquals(DELAY, recPeak - playPeak);
        // recordSummary keeps one (max, min) float pair per 128 samples, 8 bytes a pair. For 24098
        // that is pair 188 at byte 1504. Its max must equal the recorded peak, and its min must
        // catch the negative half-cycle that follows.
        int pair = recPeak / 128 * 8;   // (max, min) per 128 samples
        assertEquals(bridge.recordBuffer.getFloat(recPeak * 4), bridge.recordSummary.getFloat(pair), 0f);
        assertTrue(bridge.recordSummary.getFloat(pair + 4) < -0.3f);
        bridge.closeLatencyStream();
        // Closing the stream must also end the engine's device thread.
        assertEquals(0, deviceThreads());
    }

    @Test
    public void deckRecordsLayersAndMixesThroughTheLoopback() throws Exception {
        // A one-bar, two-beat master at 180 bpm; the next lines require its level buffer to
        // already hold a click louder than 0.1.
        Intent intent = new Intent().putExtra("dbid", -1L).putExtra("bars", 1).putExtra("beats", 2).putExtra("bpm", 180);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        JNIBridge bridge = activity.audioBridge;
        LoopView master = activity.loopViews[0];
        // Positions read from positionBuffer include this offset, which is why the resize check
        // adds it to both bounds.
        int length = (int) master.sampleCount, offset = bridge.offsetBuffer.getInt(0);
        float click = peak(master.levelBuffer, 0, length);
        assertTrue(click > 0.1f);

        activity.play();
        int p = master.positionBuffer.getInt(0);
        // Waiting for the position to move shows the stream is running before threads are counted.
        waitUntil(() -> master.positionBuffer.getInt(0) != p);
        assertEquals(1, deviceThreads());

        // One recording: state 1 -> 2 at the loop start -> 3 after length + offset samples.
        LoopView track = activity.loopViews[1];
        float centred = record(track);
        assertEquals(click * 0.707f, centred, 0.002f);                        // (L + R) / 2 of 707/707
        // Only the first half of the loop is searched, so the first beat's click is found, not the
        // second. The track's copy must trail the master's by DELAY.
        int heard = absPeakIndex(track.levelBuffer, length / 2);
        assertEquals(DELAY, heard - absPeakIndex(master.levelBuffer, length / 2));   // first beat's click
        // sampleBuffer holds one value per 128 level samples, and the one covering the peak must
        // equal that peak exactly.
        assertEquals(track.levelBuffer.getFloat(heard * 4), track.sampleBuffer.getFloat(heard / 128 * 4), 0f);
        // The 8000 samples after DELAY + 5000 lie between beats and must hold nothing but silence.
        assertEquals(0f, peak(track.levelBuffer, DELAY + 5000, 8000), 0f);   // silence between beats

        // A second pass adds a layer on top; between the beats it hears the layer played under it.
        float under = peak(track.levelBuffer, offset + 5000, 8000);
        // Recording over the same track lays a second click on the first, doubling the peak.
        assertEquals(2 * centred, record(track), 0.004f);
        assertEquals(0.707f * under, peak(track.levelBuffer, DELAY + 5000, 8000), 0.002f);
        // Flag 1 mutes the track, so it no longer feeds the recordings that follow.
        track.flagBuffer.putInt(0, 1);

        // Mute, gain, pan and reverb change what the device plays (heard by the next recordings).
        master.flagBuffer.putInt(0, 1);
        assertEquals(0f, record(activity.loopViews[2]), 0f);
        master.flagBuffer.putInt(0, 0);
        master.setPan(45);                                                    // 0/1000: (0 + 1) / 2
        assertEquals(click * 0.5f, record(activity.loopViews[3]), 0.002f);
        master.setPan(0);
        master.gainBuffer.putFloat(0, 0.5f);
        master.setReverbPercent(100);
        // Gain 0.5 times the centre gain 0.707 gives 0.3535. The wider tolerance leaves room for
        // the reverb, whose tail must then show between the beats.
        assertEquals(click * 0.3535f, record(activity.loopViews[4]), 0.01f);
        assertTrue(peak(activity.loopViews[4].levelBuffer, DELAY + 5000, 8000) > 0.001f);

        // The effects panel's room size reaches the reverb: a larger room rings on between beats.
        activity.findViewById(R.id.fx_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EffectsFragment effects = (EffectsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.bottom_menu);
        SeekBar room = (SeekBar) activity.findViewById(R.id.room_size_seek);
        // Muting loops 3 and 4 leaves only the master audible, so the next two takes differ only
        // in room size.
        activity.loopViews[3].flagBuffer.putInt(0, 1);
        activity.loopViews[4].flagBuffer.putInt(0, 1);
        effects.onProgressChanged(room, 0, true);
        record(activity.loopViews[2]);
        effects.onProgressChanged(room, 100, true);
        record(activity.loopViews[3]);
        // Both tails are measured from 2000 samples past the loopback delay, after the click and
        // before the next beat.
        float small = peak(activity.loopViews[2].levelBuffer, DELAY + 2000, 6000), large = peak(activity.loopViews[3].levelBuffer, DELAY + 2000, 6000);
        assertTrue(large > 1.5f * small);

        // Cancel stops writing at once.
        LoopView third = activity.loopViews[2];
        third.stateBuffer.putInt(0, 1);
        waitUntil(() -> third.stateBuffer.getInt(0) == 2);
        Thread.sleep(100);
        // Drops the state to 0 and cancels mid-take. After the snapshot, 500 ms of a running
        // engine must leave every level sample unchanged.
        third.stateBuffer.putInt(0, 0);
        bridge.cancelLoopRecording(third);
        float[] kept = new float[third.levelBuffer.capacity() / 4];
        third.levelBuffer.asFloatBuffer().get(kept);
        Thread.sleep(500);
        for (int i = 0; i < kept.length; i++) assertEquals(kept[i], third.levelBuffer.getFloat(i * 4), 0f);

        // changeLoopSize: the position now wraps at 4096 (+ offset).
        bridge.resizeLoop(track, 4096);
        Thread.sleep(50);
        int max = 0;
        // Samples the position every 2 ms for 400 ms. The maximum must stay below 4096 + offset
        // yet reach 3000 + offset, which shows the loop wraps at the new size.
        for (long end = System.currentTimeMillis() + 400; System.currentTimeMillis() < end; Thread.sleep(2))
            max = Math.max(max, track.positionBuffer.getInt(0));
        assertTrue("max " + max + " offset " + offset, max < 4096 + offset && max >= 3000 + offset);

        // Stop, start and stop again, then release: no device thread is left.
        activity.play();
        assertEquals(0, deviceThreads());
        activity.play();
        assertEquals(1, deviceThreads());
        activity.play();
        activity.play();
        // Destroying the activity while it plays must also leave no device thread.
        controller.pause().stop().destroy();
        assertEquals(0, deviceThreads());
        // A second release frees no native buffer twice.
        activity.audioBridge.release();
    }

    /** Arms the loop, waits for the recording to finish and returns its peak. */
    private static float record(LoopView loop) throws Exception {
        // State 1 arms the loop. The engine sets 2 when the take starts and 3 when it ends, after
        // which baseVolumeBuffer holds the take's peak.
        loop.stateBuffer.putInt(0, 1);
        waitUntil(() -> loop.stateBuffer.getInt(0) == 2);
        waitUntil(() -> loop.stateBuffer.getInt(0) == 3);
        return loop.baseVolumeBuffer.getFloat(0);
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls every 2 ms and fails with "timed out" after 5 s, so a stuck engine fails the test
        // instead of hanging it.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    private static float peak(ByteBuffer buffer, int from, int count) {
        float max = 0;
        // Largest absolute value over float indices from to from + count - 1.
        for (int i = from; i < from + count; i++) max = Math.max(max, Math.abs(buffer.getFloat(i * 4)));
        return max;
    }

    private static int absPeakIndex(ByteBuffer buffer, int count) {
        int index = 0;
        // The strict > keeps the earliest of equal peaks.
        for (int i = 0; i < count; i++) if (Math.abs(buffer.getFloat(i * 4)) > Math.abs(buffer.getFloat(index * 4))) index = i;
        return index;
    }

    private static int peakIndex(ByteBuffer buffer) {
        int index = 0;
        // The comparison is signed: the largest positive sample wins, never a deeper negative one.
        for (int i = 0; i < buffer.capacity() / 4; i++) if (buffer.getFloat(i * 4) > buffer.getFloat(index * 4)) index = i;
        return index;
    }

    private static int deviceThreads() throws Exception {
        int count = 0;
        // Counts this process's threads by their Linux comm name, read from
        // /proc/self/task/<tid>/comm.
        for (File task : new File("/proc/self/task").listFiles())
            if (new String(Files.readAllBytes(new File(task, "comm").toPath())).trim().equals("loopr-device")) count++;
        return count;
    }
}
