/*
 * Saves the current state of a loop as a new history entry on a background thread. levelBuffer is
 * written to the given file channel, while the samples and the three volume slots are copied into
 * a LoopSnapshot appended to entries. The waveform is then redrawn, and showOverdubError reports
 * true with the file name, or false with null after an IOException.
 */
package com.lanrato.loopr;

import java.io.IOException;
import java.nio.channels.FileChannel;

class LoopWriteThread extends Thread {
    final MainActivity activity;
    private FileChannel channel;
    private LoopView loopView;
    private String fileName;

    public LoopWriteThread(MainActivity context, LoopView loopView, String fileName, FileChannel outChannel) {
        activity = context;
        channel = outChannel;
        this.loopView = loopView;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        // The channel is closed on every path, also when a write fails.
        try (FileChannel closing = channel) {
            loopView.levelBuffer.position(0);
            channel.write(loopView.levelBuffer);

            LoopSnapshot snapshot = new LoopSnapshot();
            snapshot.fileName = fileName;
            // capacity / 4 counts floats, since each float takes four bytes; the relative getFloat
            // reads below assume sampleBuffer starts at position 0.
            snapshot.samples = new float[loopView.sampleBuffer.capacity() / 4];
            snapshot.volume = loopView.volumeBuffer.getFloat(0);
            snapshot.baseVolume = loopView.baseVolumeBuffer.getFloat(0);
            snapshot.volumeRatio = loopView.gainBuffer.getFloat(0);
            for (int i = 0; i < snapshot.samples.length; i++) {
                snapshot.samples[i] = loopView.sampleBuffer.getFloat();
            }
            loopView.sampleBuffer.position(0);

            loopView.entries.add(snapshot);
            loopView.startLoading(false);
            loopView.drawSecondaryWaveform();
            loopView.finishLoading();

            channel.close();
        } catch (IOException e) {
            activity.showOverdubError(loopView, null, false);
            return;
        }
        activity.showOverdubError(loopView, fileName, true);
    }
}
