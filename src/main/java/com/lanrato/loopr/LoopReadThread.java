/*
 * Restores a loop from its snapshot history on a background thread. Unless discardLast is set, the
 * newest entry is removed first. The entry then on top has its level data read from its file into
 * levelBuffer, and its samples and three volume values are copied into the view's buffers before
 * the waveform is redrawn. When no entry remains, the loop is reset to state 0 with default volume
 * values. The activity hears the outcome through showOverdubStatusError, with false after an
 * IOException and true when the run completes.
 */
package com.lanrato.loopr;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

class LoopReadThread extends Thread {
    final MainActivity activity;
    private FileChannel channel;
    private LoopView loopView;
    private boolean discardLast;

    public LoopReadThread(MainActivity context, LoopView loopView, boolean discard) {
        activity = context;
        discardLast = discard;
        this.loopView = loopView;
    }

    @Override
    public void run() {
        try {
            if (!discardLast && loopView.entries.size() > 0) {
                loopView.entries.remove(loopView.entries.size() - 1);
            }
            if (loopView.entries.size() > 0) {
                LoopSnapshot snapshot = loopView.entries.get(loopView.entries.size() - 1);
                FileInputStream inputStream = activity.openFileInput(snapshot.fileName);
                channel = inputStream.getChannel();

                // Position 0 makes the read fill levelBuffer from its start, matching
                // LoopWriteThread, which writes the file from the same buffer starting at 0.
                loopView.levelBuffer.position(0);
                channel.read(loopView.levelBuffer);

                loopView.volumeBuffer.putFloat(0, snapshot.volume);
                loopView.baseVolumeBuffer.putFloat(0, snapshot.baseVolume);
                loopView.gainBuffer.putFloat(0, snapshot.volumeRatio);

                loopView.sampleBuffer.position(0);
                for (int i = 0; i < snapshot.samples.length; i++) {
                    loopView.sampleBuffer.putFloat(snapshot.samples[i]);
                }
                // Rewinding after the relative puts leaves sampleBuffer at 0, which
                // LoopWriteThread's relative getFloat reads depend on.
                loopView.sampleBuffer.position(0);

                loopView.startLoading(false);
                loopView.drawSecondaryWaveform();
                loopView.finishLoading();

                channel.close();
            } else {
                // Nothing left to restore: reset the loop to its empty state
                loopView.clearLevelBuffer();
                loopView.clearSampleBuffer();
                loopView.state = 0;
                loopView.stateBuffer.putInt(0, loopView.state);

                loopView.volumeBuffer.putFloat(0, -1);
                loopView.baseVolumeBuffer.putFloat(0, 0);
                loopView.gainBuffer.putFloat(0, 1);

                loopView.postInvalidate();
            }
        } catch (IOException e) {
            Log.e(e.toString(), e.getMessage(), e);
            activity.showOverdubStatusError(loopView, false);
            return;
        } finally {
            // Closed on every path, also when the read or a loading step throws.
            if (channel != null)
                try {
                    channel.close();
                } catch (IOException e) {}
        }
        activity.showOverdubStatusError(loopView, true);
    }
}
