/*
 * Wraps the native LoopRec library for a multi-loop recorder. It sizes the loops, fills the first
 * loop with a click track or an imported file, allocates the buffers that native code reads and
 * writes, and then opens one output stream over them. create must run before the stream and
 * per-loop calls, and every stream or loop call checks streamHandle, which is zero until open
 * succeeds and again after release. A separate latency path uses latencyHandle and its own click
 * and record buffers: initLatency, then startLatencyStream, stopLatencyStream and
 * closeLatencyStream. Buffers use native byte order so Java and native code read the same floats
 * and ints.
 */
package com.lanrato.loopr;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.channels.FileChannel;

public class JNIBridge {

    static{ System.loadLibrary("LoopRec"); }

    private boolean littleEndian = false;
    private LoopView[] loopViews;

    /**
     * loopCount, beatCount and tempo come from the saved config. The lengths below are in samples
     * and are derived in create or createClickTrack, and totalLength is always loopLength plus
     * preRoll.
     */
    private int loopCount;
    private int beatCount;
    private int beatLength;
    private int tempo;
    private int loopLength;
    private int cycleLength;
    private int totalLength;
    private int preRoll;

    /**
     * Samples per native buffer; it sizes preRoll, rounds cycleLength up to a whole number of
     * buffers, and is passed to open and openLatency.
     */
    public int bufferSize = 512;
    public float sampleRate;
    /**
     * Sample index where the last bar starts: (loopCount - 1) * cycleLength for a click track, or
     * two to four seconds before the end for an imported file.
     */
    public int startOffset;

    private boolean running = false;
    private ByteBuffer spareBuffer = null;

    private AudioConfig audioConfig;
    private MainActivity activity;
    private SavedLoop config;

    /**
     * Native handles, where zero means not open; calls that use a handle check it before reaching
     * native code.
     */
    private long streamHandle;
    private long latencyHandle;

    /**
     * Latency-test buffers, created by initLatency and dropped by closeLatencyStream;
     * LatencyActivity reads them directly. offsetBuffer is the single int slot handed to open.
     */
    public ByteBuffer recordBuffer;
    public ByteBuffer recordSummary;
    public ByteBuffer clickBuffer;
    public ByteBuffer offsetBuffer;

    /**
     * Thin wrappers over the native mixdown calls; the handle from openMixdownStream is what
     * renderCycle and releaseMixdown take.
     */
    public long openMixdownStream(int loopLength, int iterations) {
        return openMixdown(loopLength, iterations);
    }

    public long newMixdownLoop(ByteBuffer levelBuffer, int iterations, float pan, int offset, int length, int channelCount) {
        return createMixdownLoop(levelBuffer, iterations, pan, offset, length, channelCount);
    }

    /**
     * Returns a buffer from the same native allocator create uses for level and sample buffers.
     */
    public ByteBuffer allocBuffer(int size) {
        return allocNativeBuffer(size);
    }

    /**
     * Needs create to have run, since it walks loopViews. It frees each loop's native level and
     * sample buffers and drops the direct slots, then closes the stream once and zeroes the handle
     * so later calls see it as closed.
     */
    public void release() {
        for(int i = 0; i < loopViews.length; i++){
            freeNativeBuffer(loopViews[i].levelBuffer);
            freeNativeBuffer(loopViews[i].sampleBuffer);
            // Nulled like the others, so a repeat release frees nothing twice.
            loopViews[i].levelBuffer = null;
            loopViews[i].sampleBuffer = null;
            loopViews[i].positionBuffer = null;
            loopViews[i].stateBuffer = null;
            loopViews[i].baseVolumeBuffer = null;
            loopViews[i].volumeBuffer = null;
            loopViews[i].gainBuffer = null;
            loopViews[i].flagBuffer = null;
        }
        if(streamHandle != 0) {
            close(streamHandle);
            streamHandle = 0;
        }
    }

    /**
     * Reverb and pan setters do nothing while no stream is open. Room size and damping go to the
     * stream, and reverb percent and pan go to one loop's session.
     */
    public void setRoomSize(float size) {
        if(streamHandle != 0) {
            setReverbRoomSize(streamHandle, size);
       }
    }

    public void releaseMixdown(long mixdownHandle) {
        closeMixdown(mixdownHandle);
    }

    public void renderCycle(long mixdownHandle, ByteBuffer accumulatorBuffer, ByteBuffer targetBuffer, int startSample, int readSamples, int writeSamples) {
        renderMixdownCycle(mixdownHandle, accumulatorBuffer, targetBuffer, startSample, readSamples, writeSamples);
    }

    /**
     * The two short constructors leave activity and config null, so a bridge built with them
     * supports only the latency and mixdown paths; create, render and createClickTrack dereference
     * those fields.
     */
    public JNIBridge() {}

    public JNIBridge(LatencyActivity activity) {}

    /**
     * Takes bars, beats per bar and tempo from the saved loop and the device sample rate from
     * AudioConfig; nothing native is opened yet.
     */
    public JNIBridge(MainActivity activity, SavedLoop config) {
        this.config = config;
        this.activity = activity;
        loopCount = config.bars;
        beatCount = config.beats;
        tempo = config.bpm;
        audioConfig = AudioConfig.create(this.activity);
        sampleRate = audioConfig.getSampleRate();
        if(ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {littleEndian = true;}
    }

    /**
     * Returns false without a native call when no stream is open, and true once the request is
     * passed to the loop's session.
     */
    public boolean cancelLoopRecording(LoopView loopView) {
        if(streamHandle == 0){return false;} else {
            cancelRecording(loopView.sessionHandle);
            return true;
        }
    }

    /**
     * size is the new record length, and the play length is size + preRoll, the same relation
     * create keeps between loopLength and totalLength.
     */
    public boolean resizeLoop(LoopView loopView, int size) {
        if(streamHandle == 0){return false;} else {
            changeLoopSize(loopView.sessionHandle, size, size + preRoll);
            return true;
        }
    }

    /**
     * clickTrackLength is in samples, so recordBuffer and clickBuffer hold one float per sample
     * and recordSummary holds one float per 64 samples; for 48000 samples that is 192000, 192000
     * and 3000 bytes. rawAudio must fit in clickTrackLength floats. Returns true when the native
     * side gives a nonzero handle.
     */
    public boolean initLatency(float[] rawAudio, int clickTrackLength, int sampleRate) {

        recordBuffer = ByteBuffer.allocateDirect(clickTrackLength * 4);
        recordBuffer.order(ByteOrder.nativeOrder());

        recordSummary = ByteBuffer.allocateDirect(clickTrackLength * 4 / 64);
        recordSummary.order(ByteOrder.nativeOrder());

        clickBuffer = ByteBuffer.allocateDirect(clickTrackLength * 4);
        clickBuffer.order(ByteOrder.nativeOrder());

        FloatBuffer clickASBuffer = clickBuffer.asFloatBuffer();
        clickASBuffer.put(rawAudio);
        // Resets only the float view; clickBuffer's own position is still 0, so native code sees
        // the click from the start.
        clickASBuffer.position(0);

        latencyHandle = openLatency(sampleRate, bufferSize, clickTrackLength, clickBuffer, recordBuffer, recordSummary);

        return latencyHandle != 0;
    }

    /**
     * Throws IllegalStateException when no stream is open, and IOException when the native start
     * returns a nonzero code.
     */
    public void startStream() throws IOException {
        android.util.Log.e("start","starting");
        if(streamHandle == 0) throw new IllegalStateException("Stream closed.");
        int error = start(streamHandle);
        if(error != 0) throw new IOException("Unable to start OpenSL stream.");

    }

    public void setDamping(float damping) {
        if(streamHandle !=0) {
            setReverbDamping(streamHandle, damping);
        }
    }

    public void setLoopReverb(LoopView loopView, int reverb) {
        if(streamHandle !=0) {
            setReverbPercent(loopView.sessionHandle, reverb);
        }
    }

    /**
     * running is cleared first, even when the check below then throws.
     */
    public void stopStream() {
        running = false;
        if(streamHandle == 0) throw new IllegalStateException("Stream closed.");
        stop(streamHandle);
    }

    /**
     * Constant-power pan with pan in degrees: left = sqrt2/2·(cos − sin) and right = sqrt2/2·(cos
     * + sin), sent as thousandths. Pan 0 gives 707 and 707, pan 45 gives 0 and 1000, and pan −45
     * gives 1000 and 0.
     */
    public void setLoopPan(LoopView loopView, int pan) {
        if(streamHandle !=0) {

            double panleft = Math.sqrt(2)/2 * ((Math.cos(Math.toRadians(pan)) - Math.sin(Math.toRadians(pan))));
            double panright = Math.sqrt(2)/2 * ((Math.cos(Math.toRadians(pan)) + Math.sin(Math.toRadians(pan))));

            setPan(loopView.sessionHandle, (int) (panleft * 1000), (int) (panright * 1000));
        }
    }

    /**
     * Builds every loop, then opens the output stream and returns false if open gives a zero
     * handle. playbackOffset is added to preRoll, passed to each loop view and seeded into
     * offsetBuffer.
     */
    public boolean create(LoopView[] loopViews, int playbackOffset) {
        // Must be set before createClickTrack, which adds it into totalLength. With bufferSize 512
        // it is 2560 samples plus playbackOffset.
        preRoll = bufferSize * 5 + playbackOffset;
        this.loopViews = loopViews;
        float[] clickTrack;

        if (config.secondaryFile == null) {
            clickTrack = createClickTrack();
        } else {
            clickTrack = null;
            // For an imported file, the byte length over 4 is its float count, repeated once per
            // bar; for example, 400000 bytes and 2 bars give 200000 samples. cycleLength is
            // assigned only in createClickTrack, so on this path the loop views get whatever value
            // it already held.
            loopLength = (int) new File(LauncherActivity.importDir, config.secondaryFile).length() / 4 * config.bars;
            totalLength = loopLength + preRoll;
            // startOffset lands 4, 3 or 2 seconds before the end, depending on which threshold the
            // loop exceeds. At 48000 Hz a 200000-sample loop is over 192000, so startOffset is
            // 8000; a loop of 2 seconds or less gives zero or a negative value.
            if (loopLength > sampleRate * 4) {
                startOffset = (int) (loopLength - sampleRate * 4);
            } else if (loopLength > sampleRate * 3) {
                startOffset = (int) (loopLength - sampleRate * 3);
            } else {
                startOffset = (int) (loopLength - sampleRate * 2);
            }
        }
        // cycles counts bars, and each bar holds one copy of the click track or of the imported
        // file.
        int cycles = loopCount;
        ByteBuffer flagBuffer;
        ByteBuffer gainBuffer;
        ByteBuffer positionBuffer;
        ByteBuffer levelBuffer;
        ByteBuffer sampleBuffer;
        ByteBuffer stateBuffer;
        ByteBuffer baseVolumeBuffer;
        ByteBuffer volumeBuffer;
        // Each loop gets a totalLength-float level buffer and a sample buffer of 1/128 of that
        // size plus 8 bytes, both from native memory. It also gets six 4-byte direct slots, passed
        // to the native loop and kept on the view, for position, state, base volume, volume, gain
        // and flags.
        for (int i = 0; i < loopViews.length; i++) {
            levelBuffer = allocNativeBuffer(totalLength * 4);
            levelBuffer.order(ByteOrder.nativeOrder());
            loopViews[i].levelBuffer = levelBuffer;
            sampleBuffer = allocNativeBuffer(totalLength * 4 / 128 + 8);
            sampleBuffer.order(ByteOrder.nativeOrder());
            loopViews[i].sampleBuffer = sampleBuffer;
            positionBuffer = ByteBuffer.allocateDirect(4);
            positionBuffer.order(ByteOrder.nativeOrder());
            loopViews[i].positionBuffer = positionBuffer;
            stateBuffer = ByteBuffer.allocateDirect(4);
            stateBuffer.order(ByteOrder.nativeOrder());
            loopViews[i].stateBuffer = stateBuffer;
            baseVolumeBuffer = ByteBuffer.allocateDirect(4);
            baseVolumeBuffer.order(ByteOrder.nativeOrder());
            loopViews[i].baseVolumeBuffer = baseVolumeBuffer;
            volumeBuffer = ByteBuffer.allocateDirect(4);
            volumeBuffer.order(ByteOrder.nativeOrder());
            loopViews[i].volumeBuffer = volumeBuffer;
            gainBuffer = ByteBuffer.allocateDirect(4);
            gainBuffer.order(ByteOrder.nativeOrder());
            loopViews[i].gainBuffer = gainBuffer;
            flagBuffer = ByteBuffer.allocateDirect(4);
            flagBuffer.order(ByteOrder.nativeOrder());
            loopViews[i].flagBuffer = flagBuffer;

            // The native loop gets loopLength as its record length and totalLength as its play
            // length. Its pointer and index go to the view along with the bar and beat counts,
            // lengths and offset.
            long ptr = createLoop(loopLength, totalLength, positionBuffer, levelBuffer, sampleBuffer, stateBuffer, baseVolumeBuffer, volumeBuffer, gainBuffer, flagBuffer, i);
            android.util.Log.e("loopPtr", "" + ptr);
            loopViews[i].create(this, cycles, beatCount, loopLength, playbackOffset, i, ptr, cycleLength);

        }

        // Only loop 0 is seeded. With the click track it gets cycles copies, so cycles ×
        // cycleLength = loopLength floats, and the preRoll tail is left untouched; position is
        // reset so later readers start at sample 0.
        if (config.secondaryFile == null) {
            FloatBuffer masterLoop = loopViews[0].levelBuffer.asFloatBuffer();
            masterLoop.position(0);
            for (int i = 0; i < cycles; i++) {
                masterLoop.put(clickTrack);
            }
            masterLoop.position(0);
            android.util.Log.e("not reading", "masterloop");

        } else {
            loadLoopFile(loopViews[0].levelBuffer, cycles);
            android.util.Log.e("reading", "masterloop");
        }

        // Shared int slot given to open, starting at playbackOffset.
        offsetBuffer = ByteBuffer.allocateDirect(4);
        offsetBuffer.order(ByteOrder.nativeOrder());
        offsetBuffer.putInt(0, playbackOffset);
        // Opened last, after every loop exists and the master loop is filled.
        streamHandle = open((int)sampleRate, bufferSize, offsetBuffer);
        return streamHandle != 0;
    }

    /**
     * Throws when no latency stream is open. startLatencyStream instead returns false in that
     * case, and also when the native start returns a nonzero code.
     */
    public void stopLatencyStream() {
        if(latencyHandle == 0) throw new IllegalStateException("Stream closed.");
        stopLatency(latencyHandle);
    }

    public boolean startLatencyStream() {
        return latencyHandle != 0 && startLatency(latencyHandle) == 0;
    }

    /**
     * Does nothing when already closed. Otherwise it closes the native stream, drops the three
     * Java-side buffers and calls System.gc.
     */
    public void closeLatencyStream() {
        if(latencyHandle != 0) {
            closeLatency(latencyHandle);
            latencyHandle = 0;
            clickBuffer = null;
            recordBuffer = null;
            recordSummary = null;
            System.gc();
        }
    }

    /**
     * Writes the bytes from levelBuffer's position to its limit into name.dat under the app's
     * external files directory, leaving the buffer's position advanced. A file that cannot be
     * opened is logged and skipped, and write errors are logged.
     */
    public void render(String name, ByteBuffer levelBuffer){
        String fileName= activity.getExternalFilesDir(null).getAbsolutePath() + "/" + name +".dat";
        FileOutputStream fos = null;
        try  {
            fos =  new FileOutputStream(fileName);
        } catch (FileNotFoundException e) {
            android.util.Log.e("error1", e.toString(), e);
        }
        if (fos == null) {
            return;
        }
        try (FileOutputStream closing = fos) {
            fos.getChannel().write(levelBuffer);
            fos.close();
        } catch (IOException e) {
            android.util.Log.e("error2", e.toString(), e);
        }
    }

    /**
     * Reads the file once per cycle and rewinds the channel to 0 each time, while the buffer's
     * position carries on, so the copies sit end to end. A read error is logged and the rest of
     * the buffer is left unfilled.
     */
    private void loadLoopFile(ByteBuffer levelBuffer, int cycles) {
        try {
            FileInputStream stream = new FileInputStream(new File(LauncherActivity.importDir, config.secondaryFile));
            FileChannel channel = stream.getChannel();
            for (int i = 0; i < cycles; i++) {
                channel.read(levelBuffer);
                channel.position(0);
            }
            levelBuffer.position(0);
            stream.close();
        } catch (IOException e) {
            Log.e("create-master-loop-err", e.toString(), e);
        }
    }

    /**
     * Decodes click1 for the first beat and click2 for the other beats, lays them out one beat
     * apart in one bar, and derives the loop lengths from that bar. Returns null before any length
     * is set if either asset fails to load.
     */
    private float[] createClickTrack() {

        short[] click1;
        short[] click2;
        short[] buffer;

        try {
            // skip the 44-byte WAV header and decode 16-bit little-endian samples
            InputStream stream = activity.getAssets().open("click1.wav");
            byte[] rawBuffer = new byte[stream.available() - 44];
            stream.skip(44);
            stream.read(rawBuffer);
            buffer = new short[rawBuffer.length / 2];
            for(int sampleIndex = 0; sampleIndex + 1 < rawBuffer.length; sampleIndex += 2) {
                short val = (short) ((rawBuffer[sampleIndex + 1] << 8) | (rawBuffer[sampleIndex] & 0xff));
                buffer[sampleIndex / 2] = val;
            }
            click1 = buffer;
            stream.close();
            stream = activity.getAssets().open("click2.wav");
            rawBuffer = new byte[stream.available() - 44];
            stream.skip(44);
            stream.read(rawBuffer);
            buffer = new short[rawBuffer.length / 2];
            for(int sampleIndex = 0; sampleIndex + 1 < rawBuffer.length; sampleIndex += 2) {
                short val = (short) ((rawBuffer[sampleIndex + 1] << 8) | (rawBuffer[sampleIndex] & 0xff));
                buffer[sampleIndex / 2] = val;
            }
            click2 = buffer;
            stream.close();

        }catch (IOException e) {
            Log.e("create-metro", e.toString(), e);
            return null;
        }

        // Samples per beat = 60000 / tempo milliseconds × samples per millisecond; at 120 bpm and
        // 48000 Hz that is 500 × 48 = 24000.
        beatLength = (int) Math.round((60000.0 / tempo) * (sampleRate / 1000));
        cycleLength = beatLength * beatCount;
        // Rounds a bar up to whole buffers. Four beats of 24000 give 96000, which is 187.5 buffers
        // of 512, so cycleLength becomes 188 × 512 = 96256.
        cycleLength = cycleLength % bufferSize == 0 ? cycleLength : (cycleLength / bufferSize + 1) * bufferSize;

        float[] clickTrack = new float[cycleLength];

        // Each click starts at its beat's first sample and is scaled from 16-bit to roughly −1..1;
        // the padding at the end of the bar stays zero.
        for (int i = 0; i < beatCount; i++) {
            short[] click = i == 0 ?  click1 : click2;
            for(int x = 0; x < click.length; x++) {
                clickTrack[beatLength * i + x] = click[x] / 32767f;
            }
        }

        // The loop spans loopCount bars, and startOffset marks the first sample of the last bar.
        loopLength = clickTrack.length * loopCount;
        totalLength = loopLength + preRoll;
        startOffset = (loopCount -1) * cycleLength;

        return clickTrack;

    }

    /**
     * Native entry points in the LoopRec library loaded in the static block; the public methods
     * above call them.
     */
    private static native void renderMixdownCycle(long mixdownHandle, ByteBuffer accumulatorBuffer, ByteBuffer targetBuffer, int startSample, int readSamples, int writeSamples);
    private static native long openMixdown(int loopLength, int iterations);
    private static native long createMixdownLoop(ByteBuffer levelBuffer, int iterations, float pan, int offset, int length, int channelCount);
    private static native ByteBuffer allocNativeBuffer(long size);
    private static native void freeNativeBuffer(ByteBuffer buffer);
    private static native void cancelRecording(long sessionHandle);
    private static native void changeLoopSize(long sessionHandle, int newRecordLength, int newPlayLength);
    private static native long open(int sampleRate, int bufferSize, ByteBuffer offsetBuffer);
    private static native void close(long streamHandle);
    private static native long closeMixdown(long mixdownHandle);
    private static native int start(long streamHandle);
    private static native void stop(long streamHandle);
    private static native void setReverbDamping(long streamHandle, float damping);
    private static native void setReverbRoomSize(long streamHandle, float size);
    private static native void setReverbPercent(long sessionHandle, int percent);
    private static native void setPan(long sessionHandle, int left, int right);
    private static native long createLoop(int recordLength, int playLength, ByteBuffer positionBuffer, ByteBuffer levelBuffer, ByteBuffer sampleBuffer, ByteBuffer stateBuffer, ByteBuffer baseVolumeBuffer, ByteBuffer volumeBuffer, ByteBuffer gainBuffer, ByteBuffer flagBuffer, int index);
    private static native long openLatency(int sampleRate, int bufferSize, int length, ByteBuffer clickBuffer, ByteBuffer recordBuffer, ByteBuffer recordSummaryBuffer);
    private static native int startLatency(long streamHandle);
    private static native void stopLatency(long streamHandle);
    private static native void closeLatency(long streamHandle);


}
