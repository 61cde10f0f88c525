/*
 * Exercises the import screen on files written here: browsing and filtering, WAV header checks,
 * waveform levels and cursor maths, AudioTrack playback, decoding through a shadowed MediaCodec,
 * quitting while playing, and creating a resampled float loop that opens MainActivity. wav()
 * writes 16-bit files whose pcm() data holds one loud click at exactly 1.0 s, so every level,
 * position and resample assertion can be checked against that known frame. AsyncTask work runs
 * inline and the main looper is idled after each action, so results can be read as soon as a
 * helper returns. launch() goes through the launcher's import button, so the screen gets the
 * launcher's real intent.
 */
package com.lanrato.loopr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The import screen, opened from the launcher, on files made here. */
@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {
    private File root;

    @Before
    public void setUp() {
        // AsyncTask work runs on the calling thread, so loading a file finishes inside the click
        // that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Files are written to external storage, which the browse test shows is the folder the
        // browser lists first.
        root = Environment.getExternalStorageDirectory();
    }

    /** 16-bit PCM, silent but for a loud 10-frame click at 1.0 s. */
    static byte[] pcm(int rate, int channels, double seconds) {
        // Frames are rate * seconds at 2 bytes a sample; for example, 48000 Hz stereo for 3 s is
        // 144000 frames, or 576000 bytes.
        ByteBuffer b = ByteBuffer.allocate((int) (rate * seconds) * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Sample index rate * channels is frame rate, so frames rate to rate + 9 form the click at
        // 1.0 s. The capacity bound keeps files shorter than that silent.
        for (int i = rate * channels; i < (rate + 10) * channels && i < b.capacity() / 2; i++)
            b.putShort(i * 2, (short) 30000);
        return b.array();
    }

    static File wav(File file, int rate, int channels, double seconds) throws IOException {
        byte[] data = pcm(rate, channels, seconds);
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // A canonical 44-byte PCM header: the RIFF size (36 + data), a 16-byte fmt chunk (format
        // 1, channels, rate, byte rate, block align, 16 bits), then the data chunk size. The data
        // chunk id sits at bytes 36 to 39.
        h.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(data.length);
        // The parent is created first, so files can be written inside subfolders.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(h.array());
            out.write(data);
        }
        return file;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher's import button, then the screen it starts. */
    static ImportActivity launch() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        launcher.findViewById(R.id.import_btn).performClick();
        // The launcher starts the screen by intent; the test builds the activity from that same
        // intent.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
    }

    static List<String> rows(ImportActivity a) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < a.fileListView.getAdapter().getCount(); i++) {
            View row = a.fileListView.getAdapter().getView(i, null, a.fileListView);
            // A visible icon marks a folder, which is written with a trailing slash so folders and
            // files can be told apart.
            boolean icon = ((ImageView) row.findViewById(R.id.icon_view)).getVisibility() == View.VISIBLE;
            names.add(((TextView) row.findViewById(R.id.label_view)).getText() + (icon ? "/" : ""));
        }
        return names;
    }

    static void open(ImportActivity a, String name) {
        // Clicks by list position, matched against listedFiles, so the adapter's rows must follow
        // that array's order.
        for (int i = 0; i < a.listedFiles.length; i++)
            if (a.listedFiles[i].getName().equals(name))
                a.fileListView.performItemClick(null, i, i);
        // Idling runs what the click posted, such as the directory change or the decoded file.
        idle();
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up share the current timestamp, and only one pointer is ever sent.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static void clickDialog() {
        idle();
        pressYes();
    }

    /** Yes on the dialog already shown. */
    static void pressYes() {
        // Uses the most recent dialog, so one must already be showing; the idle afterwards runs
        // whatever the button posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void browseListsSortedSupportedFilesAndFolders() throws IOException {
        wav(new File(root, "b.wav"), 44100, 1, 3);
        // Empty files are enough, since only names are listed; the uppercase extension must still
        // be accepted.
        new File(root, "a.MP3").createNewFile();
        new File(root, "notes.txt").createNewFile();
        new File(root, "music").mkdirs();
        new File(root, "music/z.ogg").createNewFile();
        ImportActivity a = launch();
        View up = a.findViewById(R.id.browse_up_btn);
        assertTrue(rows(a).containsAll(Arrays.asList("a.MP3", "b.wav", "music/")));
        assertFalse(rows(a).contains("notes.txt"));
        // a.MP3 sorts directly before b.wav.
        assertEquals(rows(a).indexOf("a.MP3") + 1, rows(a).indexOf("b.wav"));
        assertEquals(View.GONE, up.getVisibility());

        open(a, "music");
        assertEquals(Arrays.asList("z.ogg"), rows(a));
        assertEquals(View.VISIBLE, up.getVisibility());
        assertEquals(new File(root, "music").getPath(), ((TextView) a.findViewById(R.id.dir_text)).getText());
        // Back inside a folder goes up one level, and only at the root does it finish the screen.
        a.onBackPressed();
        assertTrue(rows(a).contains("music/"));
        assertFalse(a.isFinishing());
        open(a, "music");
        up.performClick();
        assertTrue(rows(a).contains("b.wav"));
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void wavImportChecksHeaderThenOpensEditor() throws Exception {
        wav(new File(root, "low.wav"), 22050, 1, 3);
        wav(new File(root, "short.wav"), 48000, 2, 1);
        wav(new File(root, "click.wav"), 48000, 2, 3);
        // a header that claims 3 s over 1 s of data; a LIST chunk and then the file ends
        try (RandomAccessFile cut = new RandomAccessFile(wav(new File(root, "cut.wav"), 48000, 2, 3), "rw");
                RandomAccessFile noData = new RandomAccessFile(wav(new File(root, "nodata.wav"), 48000, 1, 0), "rw")) {
            // Cuts the data to 1 s (48000 frames of 4 bytes after the 44-byte header) while the
            // header still claims 3 s, so the length check must go by the data actually present.
            cut.setLength(44 + 48000 * 4);
            // The 0-second file is a header only; writing LIST over the data id at byte 36 leaves
            // no data chunk before the end of the file.
            noData.seek(36);
            noData.write("LIST".getBytes());
        }
        ImportActivity a = launch();
        open(a, "low.wav");
        assertEquals("Unsupported rate: 22050", ShadowToast.getTextOfLatestToast());
        open(a, "cut.wav");
        assertEquals("File too short, minimum allowed is 2 seconds", ShadowToast.getTextOfLatestToast());
        // Rejected files leave the switcher on child 0, the browser.
        assertEquals(0, a.viewSwitcher.getDisplayedChild());
        open(a, "nodata.wav");
        assertEquals("Missing data chunk", ShadowToast.getTextOfLatestToast());
        open(a, "short.wav");
        assertEquals("File too short, minimum allowed is 2 seconds", ShadowToast.getTextOfLatestToast());
        assertEquals(0, a.viewSwitcher.getDisplayedChild());

        // drawn before any wave data is set
        ImportWaveView blank = new ImportWaveView(a);
        blank.layout(0, 0, 400, 200);
        blank.draw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));

        open(a, "click.wav");
        assertEquals(1, a.viewSwitcher.getDisplayedChild());
        // 3 s at 48000 Hz is 144000, so the total counts frames, not samples.
        assertEquals(144000, a.totalSamples);
        // level 0: one max/min pair per 50 frames, the click in pair 960
        assertEquals(30000, a.waveLevels[0].peaks[1920]);
        assertEquals(0, a.waveLevels[0].peaks[1918]);
        // level 10: one pair per 1000 frames
        assertEquals(1000, a.waveLevels[10].samplesPerPoint);
        // Frame 48000 / 1000 gives pair 48, whose max is at peaks[96].
        assertEquals(30000, a.waveLevels[10].peaks[96]);

        // looping on at 60000 (30 px): two seconds back from the cursor would be before the start
        touch(a.waveView, MotionEvent.ACTION_DOWN, a.waveView.centerX + 30, 80);
        touch(a.waveView, MotionEvent.ACTION_UP, a.waveView.centerX + 30, 80);
        // With the cursor at 60000, a start 96000 frames earlier would be negative, so it clamps
        // to 0, and the end lands 96000 frames (2 s) after it.
        a.loopSwitch.performClick();
        assertEquals(0, a.loopState.loopStart);
        assertEquals(96000, a.loopState.loopEnd);
        a.loopSwitch.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // past the double-tap timeout

        // tap 50 px into the wave: 50 / 0.5 px per pair * 1000 frames = 100000
        touch(a.waveView, MotionEvent.ACTION_DOWN, a.waveView.centerX + 50, 80);
        touch(a.waveView, MotionEvent.ACTION_UP, a.waveView.centerX + 50, 80);
        // 100000 frames is 2 s (96000) plus 4000 samples.
        assertEquals("00min 02sec 04000samples ", a.positionText.getText().toString());
        assertEquals("00min 01sec 00000samples ", a.formatTime(48000, ""));
        assertEquals("01min 00sec 00000samples ", a.formatTime(48000 * 60, ""));
        a.findViewById(R.id.zoom_in_btn).performClick();
        // Zooming in steps from level 10 down to 9.
        assertEquals(9, a.waveView.zoomLevel);

        // play from the cursor to the file end through AudioTrack
        a.findViewById(R.id.play_source_btn).performClick();
        assertTrue(a.playing);
        // Polls up to 500 times at 10 ms, idling the looper so playback's posted updates run,
        // until playing turns false.
        for (int i = 0; i < 500 && a.playing; i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(a.playing);
        // After playback ends, the text shows second 2 again (the cursor's) rather than the file
        // end at 3 s.
        assertTrue(a.positionText.getText().toString().startsWith("00min 02sec"));

        a.onBackPressed();
        idle();
        assertEquals("Quit import session?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Yes on the quit dialog must finish the screen.
        clickDialog();
        assertTrue(a.isFinishing());
    }

    @Test
    public void compressedFileDecodesThroughMediaCodec() throws IOException {
        File song = new File(root, "song.mp3");
        song.createNewFile();
        // Registers a 3 s, 44100 Hz stereo MPEG track for the empty file's path, with pcm() as its
        // content, and a decoder that copies input to output, so the decoded PCM is exactly pcm().
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 2);
        format.setLong(MediaFormat.KEY_DURATION, 3000000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song.getPath()), format, pcm(44100, 2, 3));
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        ImportActivity a = launch();
        open(a, "song.mp3");
        assertEquals(1, a.viewSwitcher.getDisplayedChild());
        assertEquals(44100, a.sampleRate);
        // 44100 * 3 = 132300 frames; the click at frame 44100 is pair 882, with its max at
        // peaks[1764].
        assertEquals(132300, a.totalSamples);
        assertEquals(30000, a.waveLevels[0].peaks[1764]);

        // output that cannot be written is an error, not a short file
        AudioDecoder decoder = new AudioDecoder();
        decoder.readFormat(song.getPath());
        try (FileChannel readOnly = new RandomAccessFile(song, "r").getChannel()) {
            // Decoding into a read-only channel must raise IOException rather than end quietly
            // with a shorter file.
            assertThrows(IOException.class, () -> decoder.decode(readOnly));
        }
    }

    @Test
    public void quitWhilePlayingStopsPlayback() throws Exception {
        wav(new File(root, "long.wav"), 48000, 2, 8);
        // Built directly rather than through launch(), so the controller is kept for the destroy
        // below.
        ActivityController<ImportActivity> controller = Robolectric.buildActivity(ImportActivity.class).setup();
        ImportActivity a = controller.get();
        open(a, "long.wav");
        a.loopSwitch.performClick();
        a.onBackPressed();
        idle();
        // Play is pressed while the quit dialog is showing, so the source is playing when yes
        // finishes the screen.
        a.findViewById(R.id.play_source_btn).performClick();
        // yes finishes; the source plays on until the screen is destroyed
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The playback thread is private, so it is read by reflection and given a handler that
        // collects anything it throws.
        Thread playback = ReflectionHelpers.getField(a, "playbackThread");
        List<Throwable> uncaught = new ArrayList<>();
        playback.setUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        controller.pause().stop().destroy();
        // Destroy must have ended the playback thread by the time it returns.
        assertFalse(playback.isAlive());
        // it left its loop: no write to the released track, no read of the closed file
        assertFalse(a.playing);
        assertTrue(uncaught.isEmpty());
        // No log entries under the playthread tag means the loop exited without hitting an error.
        assertTrue(ShadowLog.getLogsForTag("playthread").isEmpty());
    }

    @Test
    public void loopSelectionCreatesResampledFloatFile() throws IOException {
        wav(new File(root, "long.wav"), 48000, 2, 8);
        ImportActivity a = launch();
        open(a, "long.wav");
        a.loopSwitch.performClick();
        // With the cursor at 0, the loop starts at 0 and ends 96000 frames (2 s) later.
        assertEquals(96000, a.loopState.loopEnd);
        // Moving the start back 100 frames clamps at 0.
        a.findViewById(R.id.start_min100_btn).performClick();
        assertEquals(0, a.loopState.loopStart);
        // Selects repeat child 6, the 32x choice that the check below disables.
        a.repeatHolder.getChildAt(6).performClick();

        // drag the end handle 100 px right: 100 / 0.5 * 1000 = 200000 frames
        a.waveView.draw(new Canvas(Bitmap.createBitmap(a.waveView.getWidth(), a.waveView.getHeight(), Bitmap.Config.ARGB_8888)));
        float x = a.waveView.loopEndRect.centerX(), y = a.waveView.loopEndRect.centerY();
        touch(a.waveView, MotionEvent.ACTION_DOWN, x, y);
        touch(a.waveView, MotionEvent.ACTION_MOVE, x + 100, y);
        touch(a.waveView, MotionEvent.ACTION_UP, x + 100, y);
        // The 200000 frames added to 96000 give 296000.
        assertEquals(296000, a.loopState.loopEnd);
        // 32 x 296000 frames is past 3 minutes at 48000 Hz, 16 x is not: the selection moves to 16
        assertFalse(a.repeatHolder.getChildAt(6).isEnabled());
        assertTrue(a.repeatHolder.getChildAt(5).isEnabled());

        a.findViewById(R.id.end_plus100_btn).performClick();
        // The end moves 100 frames, from 296000 to 296100.
        assertEquals(296100, a.loopState.loopEnd);
        // a failed create while playing: the user can play again and retry (the looper is
        // idled only while stopped, as a playing source keeps posting)
        File importDir = LauncherActivity.importDir;
        // An import folder below a regular file cannot be created, so the first create must fail
        // with a toast.
        LauncherActivity.importDir = new File(root, "long.wav/import");
        a.findViewById(R.id.create_btn).performClick();
        idle();
        a.findViewById(R.id.play_source_btn).performClick();
        pressYes();
        assertEquals("Could not create master loop", ShadowToast.getTextOfLatestToast());
        // With the real folder restored, the second create must succeed and open MainActivity.
        LauncherActivity.importDir = importDir;
        a.findViewById(R.id.create_btn).performClick();
        idle();
        a.findViewById(R.id.play_source_btn).performClick();
        assertTrue(a.playing);
        pressYes();

        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(-2L, main.getLongExtra("dbid", 0));
        // The repeat count passed on is 16, the choice the selection moved to.
        assertEquals(16, main.getIntExtra("repeats", 0));
        File loop = new File(LauncherActivity.importDir, main.getStringExtra("loopfile"));
        // 296100 frames at 48000 Hz resampled to the device's 44100, chunk by chunk
        assertEquals(296100 * 0.91875, loop.length() / 4, 40);
        ByteBuffer floats = new RandomAccessFile(loop, "r").getChannel()
                .map(java.nio.channels.FileChannel.MapMode.READ_ONLY, 0, loop.length()).order(ByteOrder.nativeOrder());
        int peak = 0;
        for (int i = 0; i < loop.length() / 4; i++)
            if (floats.getFloat(i * 4) > floats.getFloat(peak * 4)) peak = i;
        // The click at source frame 48000 must land near 48000 * 0.91875 = 44100, at about 30000 /
        // 32767 ≈ 0.916.
        assertEquals(44100, peak, 10);
        assertEquals(30000 / 32767f, floats.getFloat(peak * 4), 0.01f);
    }
}
